/*
 * Builds, but does not post, download notifications on the channel given at construction: one
 * ongoing bar showing the average percent of the listed downloads, and a completed or failed
 * notice titled with one download's title.
 */
package notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import java.util.List;

import offline.DownloadStatus;

/** The download notifications: progress of the running downloads, one per finished or failed one. */
public class NotificationHelper {
    private final String channelId;

    public NotificationHelper(String channelId) {
        this.channelId = channelId;
    }

    /**
     * The channel id is applied only from API 26 (O), where the two-argument builder exists; older
     * builders take no channel.
     */
    private Notification.Builder builder(Context context, int icon, String title) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        return builder.setSmallIcon(icon).setContentTitle(title);
    }

    public Notification buildProgressNotification(Context context, List<DownloadStatus> downloads) {
        int percent = 0;
        for (DownloadStatus download : downloads) {
            percent += download.percent;
        }
        // Integer average, for example 40 and 75 give 115 / 2 = 57; an empty list gives 0 without
        // dividing by zero.
        percent = downloads.isEmpty() ? 0 : percent / downloads.size();
        // An empty list shows an indeterminate bar rather than 0; ongoing keeps the user from
        // swiping it away.
        return builder(context, android.R.drawable.stat_sys_download, "Downloading")
                .setProgress(100, percent, downloads.isEmpty())
                .setOngoing(true)
                .build();
    }

    public Notification buildCompletedNotification(Context context, DownloadStatus download) {
        return builder(context, android.R.drawable.stat_sys_download_done, download.downloadItem.title)
                .setContentText("Download completed").build();
    }

    public Notification buildFailedNotification(Context context, DownloadStatus download) {
        return builder(context, android.R.drawable.stat_notify_error, download.downloadItem.title)
                .setContentText("Download failed").build();
    }
}
