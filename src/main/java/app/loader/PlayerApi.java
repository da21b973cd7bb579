package app.loader;

import com.ralronia.aegis.player.Player;

import app.player2.MediaTrack2;

import drm.session.SessionHandler;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.text.TextOutput;

import overlay.TextOverlay;

import app.video.MediaSource;

import playintegrity.TokenResult;

/**
 * Player contract: prepare takes a PlaybackConfig, and release2 frees resources, including
 * background threads in implementations.
 */
public interface PlayerApi extends Player {

    void setAnnotationListener(AnnotationListener annotationListener);

    void prepare(PlaybackConfig config);
    void release2();

    /**
     * An immutable bundle of everything needed to start one playback. drmInfo is dereferenced by
     * HlsPlayer without a null check, so it must be non-null there.
     */
    class PlaybackConfig {
        public final MediaSource drmInfo;
        public final String uri;
        public final TokenResult drmSessionInfo;
        public final int bitrate;
        public final String title;
        public final MediaTrack2[] sources;
        public final SessionHandler eventSink;
        public final String contentId;
        public final String contentType;
        /**
         * May be null; HlsPlayer then uses an empty scrub path.
         */
        public final Download mediaConfig;
        public final boolean offlineFlag;
        /**
         * When true, HlsPlayer parses captions even if drmInfo defers them.
         */
        public final boolean autoPlay;
        public final float speed;
        public final boolean muted;

        public PlaybackConfig(MediaSource drmInfo, String uri, TokenResult drmSessionInfo, int bitrate, String title, MediaTrack2[] sources, SessionHandler eventSink, String contentId, String contentType, Download mediaConfig, boolean offlineFlag, boolean autoPlay, float speed, boolean muted) {
            this.drmInfo = drmInfo;
            this.uri = uri;
            this.drmSessionInfo = drmSessionInfo;
            this.bitrate = bitrate;
            this.title = title;
            this.sources = sources;
            this.eventSink = eventSink;
            this.contentId = contentId;
            this.contentType = contentType;
            this.mediaConfig = mediaConfig;
            this.offlineFlag = offlineFlag;
            this.autoPlay = autoPlay;
            this.speed = speed;
            this.muted = muted;
        }
    }

    void setEventListener(TextOutput new_eventListener);
    void setVideoSizeListener(VideoSizeListener videoSizeListener);

    interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height, float videoAspectRatio);
    }

    interface AnnotationListener {
        void onAnnotations(TextOverlay[] annotations);
    }

    class Interval {
        public final long start;
        public final long end;
        /**
         * The default constructor gives a zero-length interval at 0.
         */
        public Interval() {
            this.start = 0;
            this.end = 0;
        }
        public Interval(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }
}
