/*
 * Behaves as HttpReportUploader but adds a download Session-Type header to each connection.
 */
package drm.session;

import java.net.HttpURLConnection;

public class DownloadReportUploader extends HttpReportUploader {

  @Override
  protected void configureConnection(HttpURLConnection connection) {
    connection.setRequestProperty("Session-Type", "download");
  }
}
