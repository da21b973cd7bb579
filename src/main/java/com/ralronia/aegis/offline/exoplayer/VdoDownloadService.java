/*
 * Runs media3 downloads in a service whose ongoing notification lists every current download, and
 * posts a separate notification when a download completes or fails. Once per instance, the
 * constructor checks whether the app process is in the foreground to choose between foreground
 * notification id 1 and none. The download manager and notification helper both come from
 * DownloadUtil. Each call to getDownloadManager adds a new notification listener to that manager.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import app.download.DownloadUtil;

import java.util.ArrayList;
import java.util.List;

import offline.DownloadStatus;

import resources.Strings;

import notification.NotificationHelper;

/** A service for downloading media. */
public class VdoDownloadService extends DownloadService {

  public VdoDownloadService() {
      // FOREGROUND_NOTIFICATION_ID_NONE makes the service run without a foreground notification.
      // The last argument, 0, gives the channel no description.
      super(
              isAppInForeground() ? 1 : FOREGROUND_NOTIFICATION_ID_NONE,
              DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
              "download_channel",
              Strings.channelName,
              0);
  }

  public static boolean isAppInForeground() {
    // getMyMemoryState fills in the state of the calling process.
    ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(myProcess);
    // Only IMPORTANCE_FOREGROUND counts; a visible or service importance gives false.
    return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
  }

  @Override
  protected PlatformScheduler getScheduler() {
      // Job id 1 identifies the JobScheduler job that restarts downloads once their requirements
      // are met.
      return new PlatformScheduler(/*context*/this, 1);
  }

  @Override
  protected Notification getForegroundNotification(
          List<Download> downloads, int notMetRequirements) {
      // Each download is converted to a DownloadStatus so the helper can build one progress
      // notification for the whole list.
      List<DownloadStatus> downloadList = new ArrayList<>();
      for (Download download : downloads) {
          downloadList.add(DownloadStatus.fromDownloadTask(download));
      }
      return DownloadUtil.getNotificationHelper(/*context*/this)
              .buildProgressNotification(/*context*/this, downloadList);
  }

  @Override
  protected DownloadManager getDownloadManager() {
      DownloadManager downloadManager = DownloadUtil.getDownloadManager(/*context*/this);
      NotificationHelper notificationHelper = DownloadUtil.getNotificationHelper(/*context*/this);
      downloadManager.addListener(
              new DownloadNotificationListener(/*context*/this, notificationHelper, 2));
      return downloadManager;
  }

  /**
   * Download manager listener that posts download completion/failure notifications to the
   * notification manager.
   */
  private static final class DownloadNotificationListener implements DownloadManager.Listener {

      private final Context context;
      private final NotificationHelper notificationFactory;

      /**
       * Grows by one per posted notification, so each completion or failure shows separately.
       */
      private int notificationId;

      public DownloadNotificationListener(
              Context context, NotificationHelper notificationFactory, int firstNotificationId) {
          // Keeps the application context, so the listener does not hold on to the service.
          this.context = context.getApplicationContext();
          this.notificationFactory = notificationFactory;
          this.notificationId = firstNotificationId;
      }

      @Override
      public void onDownloadChanged(
              DownloadManager downloadManager,
              Download download,
              Exception finalException) {
          Notification notification;
          DownloadStatus downloadStatus = DownloadStatus.fromDownloadTask(download);
          // State 3 is completed, state 4 is failed.
          switch (download.state) {
              case 3:
                  notification = notificationFactory.buildCompletedNotification(context, downloadStatus);
                  break;
              case 4:
                  notification = notificationFactory.buildFailedNotification(context, downloadStatus);
                  break;
              default:
                  // Other states post nothing and use no notification id.
                  return;
          }
          // Post-increment: the first notification uses id 2, the next one 3, and so on.
          NotificationUtil.setNotification(context, notificationId++, notification);
      }
  }


}
