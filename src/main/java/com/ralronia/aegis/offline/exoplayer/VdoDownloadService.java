package com.ralronia.aegis.offline.exoplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import download.DownloadUtil;

import e5.c_2;
import e5.r_2;
import e5.v_2;

import java.util.ArrayList;
import java.util.List;

import k4.z_2;

import offline.DownloadStatus;

import resources.Strings;

import notification.NotificationHelper;

/** A service for downloading media. */
public class VdoDownloadService extends v_2 {

  /**
   * The foreground flag is sampled once at construction; 1000 ms is passed as the update interval
   * alongside the channel setup.
   */
  public VdoDownloadService() {
      super(
              isAppInForeground() ? 1 : 0,
              1000L,
              "download_channel",
              Strings.channelName,
              0);
  }

  private static boolean isAppInForeground() {
    // getMyMemoryState fills the passed object with this process's current state.
    ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(myProcess);
    return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
  }

  @Override
  protected PlatformScheduler p() {
      // Job id 1 for the scheduler that restarts downloads when requirements are met.
      return new PlatformScheduler(/*context*/this, 1);
  }

  @Override
  protected Notification m(
          List<c_2> downloads, int notMetRequirements) {
      List<DownloadStatus> downloadList = new ArrayList<>();
      for (c_2 download : downloads) {
          downloadList.add(DownloadStatus.fromDownloadTask(download));
      }
      return DownloadUtil.getNotificationHelper(/*context*/this)
              .buildProgressNotification(/*context*/this, downloadList);
  }

  @Override
  protected r_2 l() {
      r_2 downloadManager = DownloadUtil.getDownloadManager(/*context*/this);
      NotificationHelper notificationHelper = DownloadUtil.getNotificationHelper(/*context*/this);
      // Completion notifications start at id 2, presumably leaving lower ids to the progress
      // notification.
      downloadManager.d(
              new DownloadNotificationListener(/*context*/this, notificationHelper, 2));
      return downloadManager;
  }

  /**
   * Download manager listener that posts download completion/failure notifications to the
   * notification manager.
   */
  private static final class DownloadNotificationListener implements r_2.d_2 {

      private final Context context;
      private final NotificationHelper notificationFactory;

      private int notificationId;

      public DownloadNotificationListener(
              Context context, NotificationHelper notificationFactory, int firstNotificationId) {
          this.context = context.getApplicationContext();
          this.notificationFactory = notificationFactory;
          this.notificationId = firstNotificationId;
      }

      @Override
      public void e(
              r_2 downloadManager,
              c_2 download,
              Exception finalException) {
          Notification notification;
          DownloadStatus downloadStatus = DownloadStatus.fromDownloadTask(download);
          // State 3 is completed, state 4 is failed.
          switch (download.b) {
              case 3:
                  notification = notificationFactory.buildCompletedNotification(context, downloadStatus);
                  break;
              case 4:
                  notification = notificationFactory.buildFailedNotification(context, downloadStatus);
                  break;
              default:
                  return;
          }
          // Post-increment gives each finished download its own notification, so later ones never
          // replace earlier ones.
          z_2.b(context, notificationId++, notification);
      }
  }


}
