/*
 * Downloads side files over plain URL streams on one background thread, so files are fetched one
 * at a time in the order they were queued. After a file is written successfully, every registered
 * callback is told its media id on the main looper; a failed download is logged and reported to no
 * one.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.vdo.util.VdoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches a download's side files (poster, captions) one at a time in the background; each
 * finished file is reported for its media id on the main looper.
 */
public class PendingDownloads {
    public interface Callback {
        void onFileDownloaded(String mediaId);
    }

    /**
     * Copy-on-write so callbacks can be added while a posted notification is iterating over them.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void enqueue(String url, String destPath, String mediaId) {
        executor.execute(() -> {
            File dest = new File(destPath);
            // Creates any missing parent folders before the file is opened for writing.
            dest.getParentFile().mkdirs();
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                VdoUtils.logError("PendingDownloads", Log.getStackTraceString(e));
                return;
            }
            // Posted to the main looper, so callbacks run on the main thread rather than on the
            // executor thread.
            handler.post(() -> {
                for (Callback callback : callbacks) {
                    callback.onFileDownloaded(mediaId);
                }
            });
        });
    }
}
