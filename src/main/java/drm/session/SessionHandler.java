package drm.session;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One telemetry session on the analytics server: holds the session's create body and, once the
 * server gave one, its id; subclasses record the playback's data and report it.
 */
public abstract class SessionHandler {

  /** The body that creates the session on the server. */
  protected final JSONObject sessionInfo;
  /** Null until the server answered the create request. */
  protected String sessionId;
  protected String currentTech;
  /** The media the session is about; keys the stored download session. */
  protected final String contentId;

  public static class SessionInitException extends Exception {
    public SessionInitException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  protected SessionHandler(Context context, JSONObject commonInfo, String userAgent,
                           JSONObject vpsProxySelection, String token, String authHeader)
      throws SessionInitException {
    try {
      // Copies commonInfo through its string form, so the puts below never change the caller's
      // object.
      sessionInfo = new JSONObject(commonInfo.toString())
          .put("userAgent", userAgent)
          .put("client", vpsProxySelection)
          .put("startedAt", System.currentTimeMillis());
      if (token != null) {
        sessionInfo.put("token", token);
      }
      if (authHeader != null) {
        sessionInfo.put("authorization", authHeader);
      }
    } catch (JSONException e) {
      throw new SessionInitException("Error building session info", e);
    }
    // Read from commonInfo and null when it has no contentId.
    contentId = commonInfo.optString("contentId", null);
  }

  /** Reports go out only once the session exists on the server. */
  protected boolean canReport() {
    // sessionId stays null after a failed create, so that session never reports.
    return sessionId != null;
  }

  protected long currentTime() {
    return System.currentTimeMillis();
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * The beat a player sends every few seconds: where it is, how it plays and what it shows.
   */
  public static JSONObject buildReport(String sessionId, int position, int bufferAhead, String state,
                                       int totalPlayed, int totalCovered, double playbackRate,
                                       boolean buffering, boolean muted, int droppedFrames,
                                       int errorCount, boolean visible, boolean focused,
                                       boolean online, String quality, int height,
                                       String captionLabel) throws JSONException {
    // A null sessionId, quality or captionLabel leaves that key out, because JSONObject.put with a
    // null value removes the name. A NaN or infinite playbackRate throws JSONException. "time" is
    // when the report is built.
    return new JSONObject()
        .put("sessionId", sessionId)
        .put("position", position)
        .put("bufferAhead", bufferAhead)
        .put("state", state)
        .put("totalPlayed", totalPlayed)
        .put("totalCovered", totalCovered)
        .put("playbackRate", playbackRate)
        .put("buffering", buffering)
        .put("muted", muted)
        .put("droppedFrames", droppedFrames)
        .put("errorCount", errorCount)
        .put("visible", visible)
        .put("focused", focused)
        .put("online", online)
        .put("quality", quality)
        .put("height", height)
        .put("caption", captionLabel)
        .put("time", System.currentTimeMillis());
  }

  public abstract void close();

  public abstract void recordCoverage(int position);

  public abstract void setLicenseLoadDuration(long duration);

  public abstract void addBeat(String jsonData);

  public abstract void addEvent(String eventName, String payload);

  public abstract void setMediaInfo(String mediaId, String title, int duration, String[] tech);

  public abstract void setUserTags(String userId, String[] tags);

  public abstract void setWidevineInfo(JSONObject info);

  public abstract void addErrorEvent(JSONObject errorObject, String errorMsg, String code);

  public abstract void setMetaLoadDuration(long duration);

  public abstract void setCaptionSearch(String captionSearch);

  public abstract void setResumeType(String resumeType);

  public abstract void setTech(String tech);

  public abstract void addTrackSupport(String jsonData);
}
