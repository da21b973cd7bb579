/*
 * Fetches video metadata for offline use and hands the result on to a DashOptFetcher, reporting
 * HTTP and network failures to a MetaCallback. A load call turns its input into both a video id
 * and a playbackInfo string. It then stores them with the otp, player id and callback, cancels any
 * earlier request and posts a new fetch to the main thread. The inner listener either maps a
 * failure to an error code or starts a fresh DashOptFetcher with the stored values. release clears
 * the callback and stops both workers.
 */
package offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.database.DashOptFetcher;
import app.player2.PlaybackError;
import app.vdo.util.VdoUtils;
import drm.session.DownloadSessionManager;
import playback.meta.ErrorMessages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public final class MetaFetcher {
    private final Context context;
    private String otp;
    private String playerId;
    private MetaCallback callback;
    private String playbackInfo;
    private DashOptFetcher dashOptFetcher;
    private playback.meta.MetaFetcher requester;

    public interface MetaCallback {
        void onSuccess(MediaSource source);

        void onError(PlaybackError error);
    }

    private final playback.meta.MetaFetcher.Listener listener = new playback.meta.MetaFetcher.Listener() {
        @Override
        public void onFailure(Object context, int statusCode, String error, Throwable throwable, String phase) {
            // A 4xx status maps to 5127 and a 5xx to 5128; otherwise an IOException gives 5129 and
            // anything else 5126. So a 404 gives 5127, and status 0 with an IOException gives
            // 5129.
            int errorCode = statusCode >= 400 && statusCode < 500 ? 5127 : (statusCode >= 500 && statusCode < 600 ? 5128 : (throwable instanceof IOException ? 5129 : 5126));
            PlaybackError playbackError = new PlaybackError(errorCode, ErrorMessages.getErrorMessage(errorCode), statusCode);
            notifyError(playbackError);
        }

        @Override
        public void onSuccess(Object context, int statusCode, String metaJson, long approxDownloadByteCount, String phase) {
            // Stops any fetcher left from an earlier success, then starts a new one with the
            // fields as they are now, so a newer load's otp and playbackInfo win.
            if (dashOptFetcher != null) {
                dashOptFetcher.stop();
            }

            dashOptFetcher = new DashOptFetcher();
            dashOptFetcher.start(MetaFetcher.this.context, playbackInfo, otp, metaJson, playerId, callback);
        }

        @Override
        public void onRetry(Object context, int attempt, String phase, boolean willRetry) {
            DownloadSessionManager.getInstance().addMetaFailure(attempt, phase, willRetry);
        }
    };

    public MetaFetcher(Context context) {
        this.context = context;
    }

    private void setRequestParams(String otp, String videoId, String playbackInfo, String playerId, MetaCallback callback) {
        this.otp = otp;
        this.callback = callback;
        this.playerId = playerId;
        this.playbackInfo = playbackInfo;
        this.scheduleRequest(videoId, playerId);
    }

    /**
     * Stops the previous requester before replacing it, then defers the fetch to the main looper
     * instead of starting it on the caller's thread.
     */
    private void scheduleRequest(String videoId, String playerId) {
        if (requester != null) {
            requester.stop();
        }

        requester = new playback.meta.MetaFetcher(this.context);
        // The post fetches on the requester made for it, so a later load's stop reaches it too.
        final playback.meta.MetaFetcher current = requester;

        (new Handler(Looper.getMainLooper())).post(() -> {
            fetchMetadata(current, videoId, playerId);
        });
    }

    private void notifyError(PlaybackError error) {
        // Errors arriving after release are dropped because release clears the callback. A
        // DashOptFetcher that already received the callback keeps its own reference to it.
        if (this.callback != null) {
            this.callback.onError(error);
        }
    }

    private void fetchMetadata(playback.meta.MetaFetcher requester, String videoId, String playerId) {
        String url = "https://meta.example/api/meta/" + videoId;
        // Appends a player segment only for a non-null, non-empty playerId.
        if (playerId != null && !playerId.isEmpty()) {
            url = url + "/player/" + playerId;
        }

        requester.start(url, new Object(), listener);
    }

    public void release() {
        callback = null;
        if (requester != null) {
            requester.stop();
        }

        if (dashOptFetcher != null) {
            dashOptFetcher.stop();
        }
    }

    /**
     * Extracts the video id from playbackInfo and throws IllegalArgumentException when it cannot
     * be parsed, before any state changes.
     */
    public void loadWithPlaybackInfo(String otp, String playbackInfo, String playerId, MetaCallback callback) {
        String videoId;
        try {
            videoId = VdoUtils.extractVideoId(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }

        this.setRequestParams(otp, videoId, playbackInfo, playerId, callback);
    }

    /**
     * Encodes the video id into a playbackInfo string. On failure it throws the same
     * IllegalArgumentException, and no state changes.
     */
    public void loadWithVideoId(String otp, String videoId, String playerId, MetaCallback callback) {
        String playbackInfo;
        try {
            playbackInfo = VdoUtils.encodeVideoId(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }

        this.setRequestParams(otp, videoId, playbackInfo, playerId, callback);
    }
}
