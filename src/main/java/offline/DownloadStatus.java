/*
 * Describes one offline download as a snapshot for display and checks whether its DRM license has
 * run out. Snapshots come from the forCompleted and forQueued factories or from fromDownloadTask,
 * which reads a Media3 Download and the JSON metadata stored in its request data. getSecurityLevel
 * and getScrubPath each read a single key from that same JSON. isExpired looks the download up in
 * the app's tracker and asks an OfflineLicenseHelper for the remaining license time, choosing the
 * DRM provider by the stored security level.
 */
package offline;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.database.DbAdapter;
import app.download.DownloadTracker;
import app.download.DownloadTrackerProvider;
import app.loader.WrappedLicenseSource;
import app.player2.MediaItem;
import app.vdo.util.VdoUtils;

import androidx.media3.common.C;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.google.common.base.Charsets;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadStatus {

    public final MediaItem downloadItem;
    /**
     * fromDownloadTask fills this with the metadata's localStorageFolder value, while the two
     * factories take it from their caller.
     */
    public final String keySetId;
    /**
     * App-level state code, either produced by mapState or fixed by a factory.
     */
    public final int state;
    public final int errorCode;
    public final String title;
    public final long timestamp;
    public final long bytesDownloaded;
    public final long bytesTotal;
    public final int percent;
    public final String posterPath;
    /**
     * The only non-final field, so it can be changed after construction.
     */
    public boolean savedOffline;

    public final String displayTitle;
    public final String description;


    /**
     * The parameter order puts bytesTotal before bytesDownloaded, unlike the field order, so
     * callers must pass the total first.
     */
    public DownloadStatus(MediaItem downloadItem, String keySetId, int state, int errorCode,
                          String title, long timestamp, long bytesTotal,
                          long bytesDownloaded, int percent, String posterPath, boolean savedOffline,
                          String displayTitle, String description) {
        this.downloadItem = downloadItem;
        this.keySetId = keySetId;
        this.state = state;
        this.errorCode = errorCode;
        this.title = title;
        this.timestamp = timestamp;
        this.bytesDownloaded = bytesDownloaded;
        this.bytesTotal = bytesTotal;
        this.percent = percent;
        this.posterPath = posterPath;
        this.savedOffline = savedOffline;
        this.displayTitle = displayTitle;
        this.description = description;
    }



    /**
     * Builds a DRM callback that forces securityLevel to "L3". If that throws
     * UnsupportedDrmException, a DummyExoMediaDrm fallback is returned instead.
     */
    private static ExoMediaDrm createMediaDrmCallback(UUID uuid) {
        try {
            FrameworkMediaDrm mediaDrmCallback = FrameworkMediaDrm
                    .newInstance(C.WIDEVINE_UUID);
            mediaDrmCallback.setPropertyString("securityLevel",
                    "L3");
            return mediaDrmCallback;
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    }

    /**
     * Builds a one-off OfflineLicenseHelper around a Widevine session manager. It returns the
     * remaining license and playback durations, in seconds, for the given key set id.
     */
    private Pair<Long, Long> queryLicenseDurations(HttpDataSource.Factory dataSourceFactory,
                                                   byte[] keySetId,
                                                   String securityLevel)
            throws DrmSession.DrmSessionException {
        // Uses the default FrameworkMediaDrm.DEFAULT_PROVIDER only for "L1"; any other level,
        // empty included, goes through the L3 callback.
        OfflineLicenseHelper offlineLicenseHelper = new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID,
                        "L1".equals(securityLevel)
                                ? FrameworkMediaDrm.DEFAULT_PROVIDER
                                : uuid -> createMediaDrmCallback(uuid))
                .setLoadErrorHandlingPolicy(new WrappedLicenseSource.LoadErrorPolicy())
                .setKeyRequestParameters(null)
                .build(new HttpMediaDrmCallback(null, false, dataSourceFactory)),
                new DrmSessionEventListener.EventDispatcher());
        return offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId);
    }

    /**
     * Returns true when the tracker has no download for this item's mediaId. Any exception is
     * logged, recorded as a crash and answered with false, so a failed check reports the item as
     * not expired. The method is synchronized on this instance, so concurrent checks on the same
     * status run one at a time.
     */
    public synchronized boolean isExpired(Context context) {
        DownloadTracker tracker = DownloadTrackerProvider.getTracker(context);
        HttpDataSource.Factory dataSourceFactory =
                new DefaultHttpDataSource.Factory().setUserAgent("DownloadStatus");
        try {
            Download downloadTask = tracker.getDownload(downloadItem.mediaId);
            if(downloadTask==null) {
                return true;
            }
            Pair<Long, Long> durationPair = queryLicenseDurations(dataSourceFactory, downloadTask.request.keySetId, getSecurityLevel(downloadTask));
            // The smaller of the license time and the playback time decides: a pair of (3600, 0)
            // gives 0, which the next line treats as expired.
            long duration = Math.min(durationPair.first, durationPair.second);
            return duration <= 0;
        } catch (Exception e) {
            VdoUtils.logError("DownloadStatus", Log.getStackTraceString(e));
            DbAdapter.getInstance(context).logCrash(e, null, true);
            return false;
        }
    }


    /**
     * Uses state 6.
     */
    public static DownloadStatus forCompleted(MediaItem downloadItem, String keySetId, int errCode,
                                              String title, long timestamp,
                                              long bytesTotal, long bytesDownloaded, int percentDownloaded,
                                              String posterPath, boolean savedOffline) {
        // errCode and the remaining arguments pass straight through, and displayTitle and
        // description are left null.
        return new DownloadStatus(downloadItem, keySetId, 6, errCode, title,
                timestamp, bytesTotal, bytesDownloaded, percentDownloaded, posterPath, savedOffline, null,
                null);
    }

    /**
     * Uses state 2 and error -1; bytesDownloaded stays 0.
     */
    public static DownloadStatus forQueued(MediaItem downloadItem, String keySetId,
                                           long timestamp, long totalBytes, boolean savedOffline) {
        // title, posterPath, displayTitle and description are null, and percent is 0.
        return new DownloadStatus(downloadItem, keySetId, 2, -1,
                null, timestamp, totalBytes, 0,
                0, null, savedOffline, null, null);
    }

    /**
     * Parses the request's data as UTF-8 JSON. If it does not parse, every value taken from the
     * metadata keeps its default (null strings, false, duration 0), and only the Download's own
     * state, times, sizes and progress are used.
     */
    public static DownloadStatus fromDownloadTask(Download downloadTask) {
        DownloadRequest request = downloadTask.request;
        int status = mapState(downloadTask.state);
        long duration = 0;
        String title = null;
        String posterPath = null;
        String displayTitle = null;
        boolean savedOffline = false;
        String localStorageFolder = null;

        String description = null;
        String displayDescription = null;

        JSONObject meta = null;
        try {
            meta = new JSONObject(new String(downloadTask.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logError("DownloadStatus", Log.getStackTraceString(e));
        }
        if (meta != null) {
            try {
                // optString gives an empty string rather than null for a missing key, so metadata
                // that parses yields empty strings here.
                title = meta.optString("title");
                displayTitle = meta.optString("displayTitle");
                posterPath = meta.optString("posterPath");

                localStorageFolder = meta.optString("localStorageFolder");

                savedOffline = meta.optBoolean("saved_offline", false);

                description = meta.optString("description");
                displayDescription = meta.optString("displayDescription");
                // dlspec and its dss.meta entry are JSON objects stored as strings and parsed in
                // turn. getString throws when a key is absent, which stops this block here but
                // keeps the fields already read above.
                JSONObject dlSpec = new JSONObject(meta.getString("dlspec"));

                JSONObject dssMeta =
                        new JSONObject(dlSpec.getString("dss.meta"));
                String durationStr = dssMeta.optString("duration", "0");
                // The duration is stored in seconds and converted to milliseconds, so "95" becomes
                // 95000. A missing duration key defaults to "0".
                duration = Long.parseLong(durationStr) * 1000;
            } catch (JSONException e) {
                VdoUtils.logError("DownloadStatus", Log.getStackTraceString(e));
            }
        }
        // Rounds the float percentage and caps it at 100, so 42.4 gives 42 and 99.6 gives 100.
        int percent = Math.min(Math.round(downloadTask.getPercentDownloaded()), 100);
        // A completed download always shows 100 percent, even if the reported progress lags behind.
        if (percent < 100 && downloadTask.state == Download.STATE_COMPLETED) {
            percent = 100;
        }
        // The MediaItem gets the metadata's title and description, while the snapshot below gets
        // displayDescription as its description and a null title.
        MediaItem item = new MediaItem(2,
                request.toMediaItem().mediaId, title, description, duration);
        // localStorageFolder goes into the keySetId slot, state comes from mapState, and
        // updateTimeMs becomes the timestamp.
        return new DownloadStatus(item, localStorageFolder, status, 1001, null,
                downloadTask.updateTimeMs, downloadTask.contentLength, downloadTask.getBytesDownloaded(), percent, posterPath, savedOffline, displayTitle, displayDescription);
    }

    /**
     * Returns the securityLevel key of the request JSON, or an empty string when the JSON does not
     * parse or the key is missing. isExpired uses this value to choose the DRM provider.
     */
    public static String getSecurityLevel(Download downloadTask) {
        JSONObject meta = null;
        try {
            meta = new JSONObject(new String(downloadTask.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logError("DownloadStatus", Log.getStackTraceString(e));
        }
        if (meta != null) {
            return meta.optString("securityLevel");
        }
        return "";
    }

    /**
     * Does the same lookup as getSecurityLevel for the scrub_path key, with an empty string on bad
     * JSON or a missing key.
     */
    public static String getScrubPath(Download downloadTask) {
        JSONObject meta = null;
        try {
            meta = new JSONObject(new String(downloadTask.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logError("DownloadStatus", Log.getStackTraceString(e));
        }
        if (meta != null) {
            return meta.optString("scrub_path");
        }
        return "";
    }

    /**
     * Translates a Media3 Download state into this app's numeric state codes. Any value without a
     * case maps to 1.
     */
    public static int mapState(int exoplayerState) {
        switch (exoplayerState) {
            case Download.STATE_QUEUED:
                return 2;
            case Download.STATE_STOPPED:
                return 4;
            case Download.STATE_DOWNLOADING:
                return 3;
            case Download.STATE_COMPLETED:
                return 5;
            case Download.STATE_FAILED:
                return 6;
            case Download.STATE_REMOVING:
                return 7;
            case Download.STATE_RESTARTING:
                return 8;
            default:
                return 1;
        }
    }
}
