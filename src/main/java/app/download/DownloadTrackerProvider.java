/*
 * Lazily builds the single DownloadTracker on first request and returns the same one afterwards;
 * synchronized so concurrent first calls cannot build two.
 */
package app.download;

import android.content.Context;

/** The process's one DownloadTracker, over DownloadUtil's download manager. */
public final class DownloadTrackerProvider {
    private static DownloadTracker tracker;

    private DownloadTrackerProvider() {
    }

    public static synchronized DownloadTracker getTracker(Context context) {
        if (tracker == null) {
            tracker = new DownloadTracker(context, DownloadUtil.createDataSourceFactory(),
                    DownloadUtil.getDownloadManager(context));
        }
        return tracker;
    }
}
