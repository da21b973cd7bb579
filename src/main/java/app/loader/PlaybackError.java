/*
 * Immutable playback failure: an error code and message plus the HTTP request details behind it.
 */
package app.loader;

public final class PlaybackError {

  public final int errorCode;
  public final String message;
  public final HttpErrorInfo httpInfo;

  public PlaybackError(int errorCode, String message, HttpErrorInfo httpInfo) {
    this.errorCode = errorCode;
    this.message = message;
    this.httpInfo = httpInfo;
  }
}
