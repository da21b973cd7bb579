package drm.session;

/**
 * Where the analytics server takes sessions and their reports.
 */
final class ServerConfig {

  private static final String SESSION_URL = "https://dev.player.example/api/session";

  private ServerConfig() {
  }

  static String getSessionUrl() {
    return SESSION_URL;
  }

  /** A session's reports go to this prefix followed by the session id. */
  static String getReportPathPrefix() {
    // Ends in a slash, so appending a session id gives that session's own path under the session
    // URL.
    return SESSION_URL + "/";
  }
}
