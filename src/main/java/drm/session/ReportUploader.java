/*
 * Upload contract for session handlers: report writes to a path, session requests whose answer
 * arrives through a callback, and a close.
 */
package drm.session;

import java.net.MalformedURLException;

interface ReportUploader {

  void writeReport(String uploadPath, String data) throws MalformedURLException;

  void sendRequest(String uploadPath, String data, SessionFactory.ResponseCallback responseCallback) throws MalformedURLException;

  void close();
}
