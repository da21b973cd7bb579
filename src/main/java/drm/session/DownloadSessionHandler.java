/*
 * Reports on a download instead of a playback, and reuses one server session per content id across
 * handler instances. start sets up the worker and a download uploader; startSession then adds the
 * chosen audio and video tracks to sessionInfo and either resumes a session id stored in DbAdapter
 * or requests a new one. A newly obtained id starts the periodic report and is saved to the
 * database on the worker thread, so later handlers for the same content find it.
 */
package drm.session;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.database.DbAdapter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.player2.MediaTrack2;
import offline.SessionRequest;
import app.vdo.util.VdoUtils;

public class DownloadSessionHandler extends DefaultSessionHandler {

  private final SessionRequest selection;
  private final DbAdapter downloadStore;
  private final String downloadLocation;

  DownloadSessionHandler(Context context, JSONObject commonInfo, String userAgent, JSONObject vpsProxySelection,
                         String token, String authHeader, SessionRequest selection,
                         String downloadLocation)
      throws SessionInitException {
    super(context, commonInfo, userAgent, vpsProxySelection, token, authHeader);
    downloadStore = DbAdapter.getInstance(context);
    this.selection = selection;
    this.downloadLocation = downloadLocation;
  }

  /**
   * A failed save is only logged; the next handler for this content then finds no stored id and
   * requests a fresh session.
   */
  private void createEntry(String id, String sessId) {
    if (!downloadStore.saveSession(id, sessId)) {
      VdoUtils.logError("DownloadSH", "failed creating entry");
    }
  }

  private void scheduleCreateEntry(String id, String sessId) {
    handler.post(() -> DownloadSessionHandler.this.createEntry(id, sessId));
  }

  private void sendSessionRequest() {
    try {
      VdoUtils.logDebug("DownloadSH", "sending " + sessionInfo.toString());
      post(sessionInfo.toString(), this::onSessionId);
    } catch (IOException e) {
      VdoUtils.logError("DownloadSH", Log.getStackTraceString(new SessionInitException("Error creating default csh", e)));
    }
  }

  /**
   * A database error during the lookup is logged and treated as no stored id, so a new session is
   * requested.
   */
  private void startSession() {
    attachSelectedTracks();
    String sessId = null;

    try {
      sessId = downloadStore.getSessionId(contentId);
    } catch (SQLiteException e) {
      VdoUtils.logError("DownloadSH", Log.getStackTraceString(e));
    }

    if (sessId != null) {
      startReporting(sessId);
    } else {
      sendSessionRequest();
    }
  }

  /**
   * Does nothing when selection is null, and downloadLocation is then left out as well. When
   * several selected tracks share a type, the last one in trackIndexes wins; a type with no track
   * still yields an empty object.
   */
  private void attachSelectedTracks() {
    if (selection != null) {
      final JSONObject selectedTracks = new JSONObject();
      try {
        MediaTrack2 audioTrack = null;
        MediaTrack2 videoTrack = null;
        for (int tIndex : selection.source.trackIndexes) {
          MediaTrack2 track = selection.source.source.tracks[tIndex];
          final int type = track.type;
          // track type 1 is audio, 2 is video
          if (type == 1) {
            audioTrack = track;
          }

          if (type == 2) {
            videoTrack = track;
          }
        }
        final JSONObject audio = new JSONObject();
        if (audioTrack != null) {
          audio.put("bitrateKbps", audioTrack.bitrate);
          audio.put("language", audioTrack.language);
        }

        final JSONObject video = new JSONObject();
        if (videoTrack != null) {
          video.put("bitrateKbps", videoTrack.bitrate);
          video.put("height", videoTrack.height);
          video.put("width", videoTrack.width);
        }

        selectedTracks.put("audio", audio);
        selectedTracks.put("video", video);

        sessionInfo.put("selectedTracks", selectedTracks);
        if (downloadLocation != null) {
          sessionInfo.put("downloadLocation", downloadLocation);
        }
      } catch (JSONException e) {
        VdoUtils.logError("DownloadSH", Log.getStackTraceString(e));
      }
    }
  }

  /**
   * Same path as for a fresh id, minus the network request: the id sets reportPath and the first
   * reportTask run is posted.
   */
  private void startReporting(String sessId) {
    setSessionId(sessId);
    handler.post(reportTask);
  }

  /**
   * A null id means reporting never starts. Otherwise reporting begins, and the database write is
   * posted to the worker thread instead of being done here.
   */
  private void onSessionId(String sessid) {
    if (sessid == null) {
      Log.e("DownloadSH", "sessid not obtained");
      return;
    }

    VdoUtils.logDebug("DownloadSH", "sessid obtained = " + sessid);
    synchronized (DownloadSessionHandler.this) {
      startReporting(sessid);
    }
    scheduleCreateEntry(contentId, sessid);
  }

  @Override
  protected void start() {
    startWorker();
    uploader = new DownloadReportUploader();
    // This method runs from the superclass constructor, before selection, downloadStore and
    // downloadLocation are assigned; running startSession inline would see them still null, so the
    // call is posted to the worker thread.
    handler.postDelayed(this::startSession, 50);
  }
}
