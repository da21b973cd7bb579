package drm.session;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.vdo.util.VdoUtils;

/**
 * Sends session requests and reports over HTTP, in order, on its own thread, so callers holding
 * the handler's lock or running on the main thread never wait for the network.
 */
public class HttpReportUploader implements ReportUploader {

  /**
   * One thread runs requests in the order they were submitted, so a session's create goes out
   * before any report queued after it.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /** Lets a subclass add its own headers to every request. */
  protected void configureConnection(HttpURLConnection connection) {
  }

  /** Sends a JSON Patch to the session's report path. */
  @Override
  public void writeReport(String uploadPath, String data) throws MalformedURLException {
    // The URL is parsed on the caller's thread, so a malformed path throws to the caller instead
    // of being lost on the executor.
    final URL url = new URL(uploadPath);
    executor.execute(() -> {
      try {
        send(url, "PATCH", data);
      } catch (IOException e) {
        // A failed report is logged and dropped; nothing retries it.
        VdoUtils.logError("HttpReportUploader", Log.getStackTraceString(e));
      }
    });
  }

  /** Creates a session; the callback gets the id the server answered, or null. */
  @Override
  public void sendRequest(String uploadPath, String data, SessionFactory.ResponseCallback responseCallback)
      throws MalformedURLException {
    final URL url = new URL(uploadPath);
    executor.execute(() -> {
      String id = null;
      try {
        // An empty or non-JSON answer, such as a 204 with no body, throws JSONException and leaves
        // id null.
        id = new JSONObject(send(url, "POST", data)).optString("id", null);
      } catch (IOException | JSONException e) {
        VdoUtils.logError("HttpReportUploader", Log.getStackTraceString(e));
      }
      // Runs on the executor thread, and also runs with null when the request failed.
      responseCallback.onResponse(id);
    });
  }

  private String send(URL url, String method, String data) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      // HttpURLConnection has no PATCH: it goes as a POST that names the method.
      connection.setRequestMethod("POST");
      if (!"POST".equals(method)) {
        connection.setRequestProperty("X-HTTP-Method-Override", method);
      }
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      // Runs after the fixed headers and before getOutputStream connects, so a subclass can still
      // replace any of them.
      configureConnection(connection);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(data.getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      // Only 200 to 299 pass; for example, 204 goes on and 301 or 500 throws before the body is
      // read.
      if (code / 100 != 2) {
        throw new IOException(method + " " + url + " answered " + code);
      }
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
          body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
      }
    } finally {
      // Releases the connection even when the write, the status check or the read throws.
      connection.disconnect();
    }
  }

  /** Sends what is queued, then stops. */
  @Override
  public void close() {
    // Queued sends still run, but any writeReport or sendRequest after this is rejected by
    // execute.
    executor.shutdown();
  }
}
