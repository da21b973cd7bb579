package drm.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.vdo.util.VdoUtils;

import offline.SessionRequest;

/**
 * Builds the telemetry sessions: the common body every session carries, and the handler for a
 * playback.
 */
public final class SessionFactory {

  /** Answer to a session create request: the new session's id, or null when there is none. */
  interface ResponseCallback {
    void onResponse(String sessionId);
  }

  private SessionFactory() {
  }

  /**
   * A random key made once per installation and kept in the library's preferences.
   */
  public static synchronized String getDeviceKey(Context context) {
    // The file name and key must stay as they are, or existing installations get a new device key.
    // Synchronized so two first calls cannot store different keys.
    SharedPreferences prefs = context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
    String key = prefs.getString("deviceKey", null);
    if (key == null) {
      key = UUID.randomUUID().toString();
      // apply() writes to disk in the background, but the in-memory preferences hold the key at
      // once, so the next call returns the same one.
      prefs.edit().putString("deviceKey", key).apply();
    }
    return key;
  }

  /** The app, device and network the sessions come from, as a JSON string. */
  public static String getClientInfo(Context context) {
    try {
      return new JSONObject()
          .put("packageName", context.getPackageName())
          .put("sdk", "Aegis/1.26.3")
          .put("os", "android")
          .put("osVersion", Build.VERSION.RELEASE)
          .put("device", Build.MANUFACTURER + "_" + Build.MODEL)
          .put("network", VdoUtils.getNetworkType(context))
          .toString();
    } catch (JSONException e) {
      // On failure, sessions carry an empty client object rather than none.
      return "{}";
    }
  }

  /** Starts the telemetry session of one playback. */
  public static SessionHandler create(Context context, String contentId, String playbackInfo,
                                      String authToken, boolean isPlayerRegistered, String deviceKey,
                                      String playerId) throws SessionHandler.SessionInitException {
    try {
      JSONObject commonInfo = new JSONObject()
          .put("contentId", contentId)
          .put("playbackInfo", playbackInfo)
          .put("playerRegistered", isPlayerRegistered)
          .put("deviceKey", deviceKey)
          .put("playerId", playerId);
      // The client info string is parsed back into an object and sent as the session's "client".
      // The auth header is null, so no "authorization" field is sent.
      return new DefaultSessionHandler(context, commonInfo, VdoUtils.buildUserAgent(context, null),
          new JSONObject(getClientInfo(context)), authToken, null);
    } catch (JSONException e) {
      // Only JSON building fails here; the handler's constructor throws its own
      // SessionInitException.
      throw new SessionHandler.SessionInitException("Error building session info", e);
    }
  }

  /**
   * Starts the telemetry session of one download. The caller's userAgent argument carries the
   * download folder, so it is sent as the session's downloadLocation.
   */
  public static SessionHandler createDownloadSession(Context context, String id, String playbackInfo,
                                                     String token, String vpsProxySelection,
                                                     SessionRequest selection, String userAgent,
                                                     String language) throws SessionHandler.SessionInitException {
    try {
      JSONObject commonInfo = new JSONObject()
          .put("contentId", id)
          .put("playbackInfo", playbackInfo)
          .put("language", language)
          .put("deviceKey", getDeviceKey(context));
      // Here "client" is parsed from vpsProxySelection, so a malformed string throws
      // SessionInitException. The sent userAgent is built afresh, and the caller's userAgent is
      // passed on separately.
      return new DownloadSessionHandler(context, commonInfo, VdoUtils.buildUserAgent(context, null),
          new JSONObject(vpsProxySelection), token, null, selection, userAgent);
    } catch (JSONException e) {
      throw new SessionHandler.SessionInitException("Error building session info", e);
    }
  }
}
