/*
 * Fetches a JSON metadata document by HTTP GET on a private background thread and reports the
 * outcome to a listener on the looper of the thread that called start. start records the URL, tag
 * and listener, resets the retry state and queues fetchSafely on the worker, which runs fetchMeta.
 * A non-200 status or an exception leads to another attempt, possibly over a different transport
 * or host, until the attempt cap, a 400 to 404 status or the time budget ends it. Each outcome
 * passes through a post method to the callback handler and then an invoke method that delivers it
 * under the instance lock, so stop can silence callbacks still pending.
 */
package playback.meta;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.vdo.util.VdoUtils;

import player.support.CronetEngineHolder;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetaFetcher {

    private static final String TAG = "MF";
    private static final int TIMEOUT_MS = 12_000;

    public interface Listener {
        void onSuccess(Object clientTag, int responseCode, String json, long elapsedMillis, String url);

        void onFailure(Object clientTag, int responseCode, String json, Throwable throwable, String url);

        void onRetry(Object clientTag, int failedCode, String nextUrl, boolean nextUseProxy);
    }

    /**
     * Started in the constructor; each fetch, including its sleeps and recursive retries, runs on
     * this one thread, so fetches queued by repeated start calls run one after another.
     */
    private final HandlerThread workerThread;
    private final Handler workerHandler;
    private Handler callbackHandler;

    private Context context;
    private String metaUrl;
    private Object clientTag;
    private Listener listener = null;
    /**
     * Counts attempts across retries; 5 is the cap checked in fetchMeta and handleError. Reset to
     * 0 by start and after a non-exception failure is reported.
     */
    private int retryCount = 0;
    private long elapsedMillis = 0;
    /**
     * Once set, fetchMeta rewrites the URL to the other host before each later attempt; it is set
     * only after a failure while already on the direct transport.
     */
    private boolean useMetaHost = false;
    /**
     * True opens the connection through the Cronet engine, false through the platform URL
     * connection; some failures switch it to false, and only start sets it back.
     */
    private boolean useProxy = true;

    public MetaFetcher(Context context) {

        this.context = context;

        workerThread = new HandlerThread("MF");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Joins the lines without their terminators, decodes with the platform default charset, and
     * closes the reader, which also closes the given stream.
     */
    private String readStream(InputStream inputStream) throws IOException {

        BufferedReader reader =
                new BufferedReader(
                        new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
        }
        reader.close();

        return stringBuilder.toString();
    }

    private void fetchMeta() {

        // Stays -1 when an exception comes before a status is read, and that -1 is what
        // handleError reports.
        int responseCode = -1;
        try {

            long postTimeMs = System.currentTimeMillis();
            // Works out to 12000 ms; used as the connect and read timeouts and as the spacing
            // between retries.
            int timeout = Math.round(TIMEOUT_MS * 1.0f);

            if (this.useMetaHost) {
                // Swaps one fixed host prefix for another; a URL without that prefix is left
                // unchanged.
                this.metaUrl = this.metaUrl.replace(
                        "https://dev.videohost.example/api/meta/",
                        "https://meta.videohost.example/api/meta/");
            }
            URL url = new URL(this.metaUrl);
            VdoUtils.setCronetSupport(this.context, this.useProxy);
            HttpURLConnection connection = (HttpURLConnection)
                    (this.useProxy ? CronetEngineHolder.Companion.getInstance(this.context).getEngine().openConnection(url) : url.openConnection());

            connection.setRequestProperty("vdo-sdk", "Aegis/1.26.3");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            responseCode = connection.getResponseCode();
            VdoUtils.logInfo(TAG, "resp code " + responseCode);

            // Only exactly 200 counts as success; any other 2xx goes through the retry path.
            if (responseCode == 200) {

                String response = readStream(connection.getInputStream());

                //debug
                try {
                    VdoUtils.logInfo(TAG, "resp: \n" + new JSONObject(response).toString(2));
                } catch (JSONException | NullPointerException e) {
                    VdoUtils.logInfo(TAG, "resp " + response);
                }
                long elapsedTimeMs = System.currentTimeMillis() - postTimeMs;
                // The sum covers request time across all attempts but not the sleeps, so onSuccess
                // reports total time spent on requests.
                this.elapsedMillis += elapsedTimeMs;
                postSuccess(
                        responseCode,
                        response,
                        this.elapsedMillis);

            } else {

                VdoUtils.logError(TAG, "meta failed: " + responseCode);

                if (responseCode >= 400 && responseCode <= 404) {
                    // Lifting the count to the cap makes the branch below skip retrying and report
                    // failure at once.
                    this.retryCount = 5;
                }

                long elapsedTimeMs = System.currentTimeMillis() - postTimeMs;
                this.elapsedMillis += elapsedTimeMs;
                // The unused part of this attempt's timeout; sleeping it keeps retry starts about
                // 12000 ms apart, so a failure after 3000 ms sleeps 9000 ms and one after 15000 ms
                // sleeps 0.
                long remaining = Math.max(0, timeout - elapsedTimeMs);

                if (this.retryCount < 5 && this.elapsedMillis < 60000L) {

                    // Codes 405 to 599 retry on the same transport; any other code switches it,
                    // the first time from Cronet to the platform connection, the next time also
                    // turning on the host rewrite.
                    if (responseCode < 400 || responseCode >= 600) {
                        if (!this.useProxy) {
                            this.useMetaHost = true;
                        }
                        this.useProxy = false;
                    }

                    postRetry(responseCode, this.metaUrl, this.useProxy);

                    ++this.retryCount;
                    // The retry is a recursive call on the worker thread; an interrupt during the
                    // sleep lands in the catch below like any other exception.
                    Thread.sleep(remaining);
                    fetchMeta();
                } else {
                    postFailure(
                            responseCode,
                            connection.getErrorStream() != null ? readStream(connection.getErrorStream()) : null,
                            null);
                    this.retryCount = 0;
                }
            }

        } catch (Exception error) {

            handleError(
                    responseCode,
                    error);
        }
    }

    /**
     * Unlike the status path, this retries at once without sleeping, checks no time budget, and
     * always switches transport. The retry is announced before the next attempt starts and logged
     * only after that attempt returns.
     */
    private void handleError(int code, Exception error) {
        if (this.retryCount < 5) {

            ++this.retryCount;
            if (this.useProxy) {
            } else {
                this.useMetaHost = true;
            }
            this.useProxy = false;
            postRetry(code, this.metaUrl, this.useProxy);
            fetchMeta();
            VdoUtils.logError(TAG, "error: " + error + "\n" + Log.getStackTraceString(error));
        } else {
            VdoUtils.logError(TAG, "error: " + error + "\n" + Log.getStackTraceString(error));
            postFailure(code, null, error);
        }
    }

    private void invokeSuccess(int code, String json, long elapsed) {
        // Holding the instance lock means that once stop has cleared the listener, every callback
        // delivered after it is dropped.
        synchronized (MetaFetcher.this) {
            if (listener != null) {
                listener.onSuccess(clientTag, code, json, elapsed, metaUrl);
            }
        }
    }

    private void invokeFailure(int code, String json, Throwable throwable) {
        synchronized (MetaFetcher.this) {
            if (listener != null) {
                listener.onFailure(clientTag, code, json, throwable, metaUrl);
            }
        }
    }

    private void invokeRetry(int failedCode, String nextUrl, boolean nextUseProxy) {
        synchronized (MetaFetcher.this) {
            if (listener != null) {
                listener.onRetry(clientTag, failedCode, nextUrl, nextUseProxy);
            }
        }
    }

    /**
     * Reports any RuntimeException that escapes fetchMeta with code -1, so the listener still
     * hears of it.
     */
    private void fetchSafely() {
        try {
            fetchMeta();
        } catch (RuntimeException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            postFailure(-1, null, e);
        }
    }

    private void postSuccess(int code, String json, long elapsed) {
        callbackHandler.post(() -> invokeSuccess(code, json, elapsed));
    }

    private void postFailure(int code, String json, Throwable throwable) {
        callbackHandler.post(() -> invokeFailure(code, json, throwable));
    }

    private void postRetry(int failedCode, String nextUrl, boolean nextUseProxy) {
        callbackHandler.post(() -> invokeRetry(failedCode, nextUrl, nextUseProxy));
    }

    /**
     * The calling thread needs a prepared Looper, since Looper.myLooper() returns null otherwise.
     */
    public synchronized void start(String url, Object clientTag, Listener listener) {
        // listener callbacks are delivered on the calling thread's looper
        callbackHandler = new Handler(Looper.myLooper());

        this.metaUrl = url;
        this.clientTag = clientTag;
        this.listener = listener;
        // A new fetch starts with its own retries, time budget and transport.
        this.retryCount = 0;
        this.elapsedMillis = 0;
        this.useMetaHost = false;
        this.useProxy = true;
        // The fetch is queued, not run, so start returns at once; several start calls queue
        // fetches that all share these fields.
        workerHandler.post(this::fetchSafely);
    }

    public synchronized void stop() {
        listener = null;
        // quit drops fetches still queued, but an attempt already running finishes, and its
        // callbacks then find no listener.
        workerThread.quit();
    }
}
