/*
 * Process-wide registry that ties each download to a reporting session handler and turns download
 * progress and status callbacks into session events. A handler is created lazily, on the first
 * callback for an id whose download spec carries license token parameters. It is closed and
 * forgotten when a downloadRemoved progress event arrives. Metadata fetch failures are queued
 * apart from any download and handed to whichever session next receives a progress event; the
 * public entry points hold the instance lock while touching the sessions map or the pending list.
 */
package drm.session;

import android.content.Context;
import android.util.Log;

import app.database.DbAdapter;
import app.database.DlServiceSpec;
import app.database.DashOptResponse;

import androidx.media3.exoplayer.offline.Download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import offline.DownloadStatus;
import offline.SessionRequest;
import app.vdo.util.VdoUtils;

public class DownloadSessionManager {

  private static DownloadSessionManager instance;
  /**
   * Keyed by download id; an id with no entry gets a handler on its next callback.
   */
  private final Map<String, SessionHandler> sessions;
  /**
   * Failures waiting for the next progress event that reaches an existing handler; emptied once
   * delivered.
   */
  private ArrayList<JSONObject> pendingMetaFailures;

  /**
   * Lazy creation under the class lock, so concurrent first calls share one instance.
   */
  public static synchronized DownloadSessionManager getInstance() {
    if (instance == null) {
      instance = new DownloadSessionManager();
    }
    return instance;
  }

  private DownloadSessionManager() {
    sessions = new HashMap<>();
    pendingMetaFailures = new ArrayList<>();
  }

  private void deleteStoredSession(Context context, String id) {
    DbAdapter dbAdapter = DbAdapter.getInstance(context);
    dbAdapter.deleteSession(id);
  }

  /**
   * Skips ids that already have a handler and downloads without a spec. The dss.lictokenparams
   * value must be JSON holding playbackInfo and token strings; if either is missing, getString
   * throws, the error is only logged, and no handler is created.
   */
  private void createSessionFromToken(Context context, String id, DlServiceSpec spec,
                                      SessionRequest selection, String userAgent) {
    if (sessions.containsKey(id) || spec == null) {
      return;
    }

    final String licTokenParams = spec.getValue("dss.lictokenparams");
    if (licTokenParams != null) {
      try {
        final JSONObject licTokenParamsJson = new JSONObject(licTokenParams);
        String playbackInfo = licTokenParamsJson.getString("playbackInfo");
        String token = licTokenParamsJson.getString("token");

        createSession(context, id, playbackInfo, token, SessionFactory.getClientInfo(context), selection, userAgent);
      } catch (JSONException e) {
        VdoUtils.logError("DownloadSessionManager", Log.getStackTraceString(e));
      }
    }
  }

  /**
   * The language is read from the selected source cast to DashOptResponse. When creation fails the
   * id stays out of the map, so the next callback for it tries again.
   */
  private void createSession(Context context, String id, String playbackInfo, String token,
                             String vpsProxySelection, SessionRequest selection, String userAgent) {
    final String language;
    if (selection != null) {
      language = ((DashOptResponse) selection.source.source).language;
    } else {
      language = null;
    }


    try {
      SessionHandler sh = SessionFactory.createDownloadSession(context, id, playbackInfo, token,
          vpsProxySelection, selection, userAgent, language);
      sessions.put(id, sh);
    } catch (SessionHandler.SessionInitException e) {
      VdoUtils.logError("DownloadSessionManager", Log.getStackTraceString(e));
    }
  }

  /**
   * The JSON is built outside the lock; only the append to the pending list is synchronized.
   */
  public void addMetaFailure(int statusCode, String metaUrl, boolean isCronetEnabled) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("metaUrl", metaUrl);
      jsonObject.put("statusCode", statusCode);
      jsonObject.put("isCronetEnabled", isCronetEnabled);
      synchronized (DownloadSessionManager.this) {
        pendingMetaFailures.add(jsonObject);
      }
    } catch (JSONException e) {
      VdoUtils.logError("DownloadSessionManager", Log.getStackTraceString(e));
    }
  }

  /**
   * The session is created first so that this event can reach it even on the very first callback.
   * The event carries the state, total and downloaded bytes, percent and timestamp taken from the
   * download status.
   */
  public void onDownloadProgress(Context context, Download taskInfo, String evtName,
                                 SessionRequest selection) {
    synchronized (DownloadSessionManager.this) {
      final DlServiceSpec spec = DlServiceSpec.parse(taskInfo, context);
      createSessionFromToken(context, taskInfo.request.id, spec, selection,
          DownloadStatus.fromDownloadTask(taskInfo).keySetId);
      final DownloadStatus status = DownloadStatus.fromDownloadTask(taskInfo);
      final JSONObject evtData;
      try {
        evtData = new JSONObject();
        evtData.put("status", status.state);
        evtData.put("totalSizeBytes", status.bytesTotal);
        evtData.put("bytesDownloaded", status.bytesDownloaded);
        evtData.put("downloadPercent", status.percent);
        evtData.put("lastModifiedTimestamp", status.timestamp);

        VdoUtils.logInfo("DownloadSessionManager", "save event " + evtName);
        synchronized (DownloadSessionManager.this) {
          final SessionHandler sessionHandler = sessions.get(status.downloadItem.mediaId);
          if (sessionHandler != null) {
            sessionHandler.addEvent(evtName, evtData.toString());
            // Pending failures are delivered only when a handler exists; otherwise they wait for a
            // later progress event.
            if (pendingMetaFailures != null) {
              for (JSONObject pendingFailure : pendingMetaFailures) {
                sessionHandler.addEvent("metaFailed", pendingFailure.toString());
              }

              pendingMetaFailures.clear();
              pendingMetaFailures = new ArrayList<>();
            }
          }
        }

        // Removal closes the handler, which runs a last flush, drops it from the map and deletes
        // the stored session entry for the id, so a later download of the same id starts a new
        // session.
        if (evtName.equals("downloadRemoved")) {
          final String taskId = taskInfo.request.id;
          if (sessions.containsKey(taskId)) {
            Objects.requireNonNull(sessions.get(taskId))
                .close();
            sessions.remove(taskId);
          }
          deleteStoredSession(context, taskId);
        }
      } catch (JSONException e) {
        VdoUtils.logError("DownloadSessionManager", Log.getStackTraceString(e));
      }
    }
  }

  /**
   * Unlike progress events, status events never deliver pending metadata failures and never close
   * a session.
   */
  public void onDownloadStatus(Context context, DownloadStatus status, String evtName,
                               DlServiceSpec spec, SessionRequest selection,
                               String userAgent) {
    synchronized (DownloadSessionManager.this) {
      createSessionFromToken(context, status.downloadItem.mediaId, spec, selection, userAgent);

      final JSONObject evtData;
      try {
        evtData = new JSONObject();
        evtData.put("status", status.state);
        evtData.put("reason", status.errorCode);
        evtData.put("reasonDescription", status.title);
        evtData.put("lastModifiedTimestamp", status.timestamp);

        VdoUtils.logInfo("DownloadSessionManager", "save event " + evtName);
        synchronized (DownloadSessionManager.this) {
          final SessionHandler sessionHandler = sessions.get(status.downloadItem.mediaId);
          if (sessionHandler != null) {
            sessionHandler.addEvent(evtName, evtData.toString());
          }
        }
      } catch (JSONException e) {
        VdoUtils.logError("DownloadSessionManager", Log.getStackTraceString(e));
      }
    }
  }
}
