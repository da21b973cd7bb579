/*
 * Declares the player contract used by the loader on top of Player. It adds preparation from one
 * PlaybackConfig, a separate release2, and listeners for annotations, text output and video size.
 * It also defines two value types: the config bundle and a start-and-end pair of longs.
 */
package app.loader;

import com.ralronia.aegis.player.Player;

import app.player2.MediaTrack2;

import drm.session.SessionHandler;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.text.TextOutput;

import overlay.TextOverlay;

import app.video.MediaSource;

import playintegrity.TokenResult;

public interface PlayerApi extends Player {

    void setAnnotationListener(AnnotationListener annotationListener);

    void prepare(PlaybackConfig config);
    void release2();

    /**
     * An immutable bundle of everything needed to start one playback. source is dereferenced by
     * HlsPlayer without a null check, so it must be non-null there.
     */
    class PlaybackConfig {
        public final MediaSource source;
        /**
         * Metadata JSON that HlsPlayer reads with MetaParser for captions and player settings.
         */
        public final String meta;
        public final TokenResult integrityToken;
        public final int restorePosition;
        public final String title;
        public final MediaTrack2[] tracks;
        public final SessionHandler eventSink;
        public final String annotationCode;
        public final String offlineKeyJson;
        /**
         * When null, HlsPlayer uses an empty scrub path.
         */
        public final Download download;
        public final boolean savedOffline;
        /**
         * When true, HlsPlayer parses captions even if source defers them.
         */
        public final boolean autoPlay;
        public final float speed;
        public final boolean playWhenReady;

        public PlaybackConfig(MediaSource source, String meta, TokenResult integrityToken, int restorePosition, String title, MediaTrack2[] tracks, SessionHandler eventSink, String annotationCode, String offlineKeyJson, Download download, boolean savedOffline, boolean autoPlay, float speed, boolean playWhenReady) {
            this.source = source;
            this.meta = meta;
            this.integrityToken = integrityToken;
            this.restorePosition = restorePosition;
            this.title = title;
            this.tracks = tracks;
            this.eventSink = eventSink;
            this.annotationCode = annotationCode;
            this.offlineKeyJson = offlineKeyJson;
            this.download = download;
            this.savedOffline = savedOffline;
            this.autoPlay = autoPlay;
            this.speed = speed;
            this.playWhenReady = playWhenReady;
        }
    }

    void setEventListener(TextOutput outputListener);
    void setVideoSizeListener(VideoSizeListener videoSizeListener);

    interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height, float videoAspectRatio);
    }

    interface AnnotationListener {
        void onAnnotations(TextOverlay[] annotations);
    }

    /**
     * HlsPlayer seeds its session value with Interval(0, 0) when none is set.
     */
    class Interval {
        public final long start;
        public final long end;
        /**
         * Gives the same value as Interval(0, 0).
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
