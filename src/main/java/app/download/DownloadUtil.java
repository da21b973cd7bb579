/*
 * Holds the download singletons as lazily built static fields, each created under the class lock
 * on first use. The cache and its database provider are created together, and every manager,
 * including a new one from createManagerFor, is built over that same pair. getCaptionPaths reads
 * caption paths from a request's JSON metadata.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import app.vdo.util.VdoUtils;

import com.google.common.base.Charsets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import notification.NotificationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download singletons (database, cache under {@code <download dir>/exoplayer}, manager,
 * notifications) and the factories the downloads use.
 */
public final class DownloadUtil {
    /**
     * Assigned only together with downloadCache, inside getDownloadCache.
     */
    private static DatabaseProvider databaseProvider;
    private static Cache downloadCache;
    private static DownloadManager downloadManager;
    private static NotificationHelper notificationHelper;

    private DownloadUtil() {
    }

    public static RenderersFactory createRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context.getApplicationContext());
    }

    public static HttpDataSource.Factory createDataSourceFactory() {
        return new DefaultHttpDataSource.Factory();
    }

    public static File getDownloadDirectory(Context context) {
        return new File(context.getFilesDir(), "downloads");
    }

    /** The cache the downloads are written to. */
    public static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            // The database provider is created in the same step as the cache. createManagerFor
            // calls getDownloadCache first, so databaseProvider is never null when a manager is
            // built.
            databaseProvider = new StandaloneDatabaseProvider(context.getApplicationContext());
            // Only one SimpleCache may use a folder within a process, which this lazily created
            // single instance respects. NoOpCacheEvictor keeps every downloaded file until it is
            // removed explicitly.
            downloadCache = new SimpleCache(new File(getDownloadDirectory(context), "exoplayer"),
                    new NoOpCacheEvictor(), databaseProvider);
        }
        return downloadCache;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = createManagerFor(context, null);
        }
        return downloadManager;
    }

    /** A new manager over the same database and cache. */
    public static synchronized DownloadManager createManagerFor(Context context, DownloadRequest request) {
        Cache cache = getDownloadCache(context);
        return new DownloadManager(context.getApplicationContext(), databaseProvider, cache, createDataSourceFactory(),
                Runnable::run);
    }

    public static synchronized NotificationHelper getNotificationHelper(Context context) {
        if (notificationHelper == null) {
            notificationHelper = new NotificationHelper("download_channel");
        }
        return notificationHelper;
    }

    /** The caption files the request's metadata lists. */
    public static List<String> getCaptionPaths(DownloadRequest request) {
        List<String> paths = new ArrayList<>();
        try {
            // request.data is read as UTF-8 JSON holding a captions array of objects, each with a
            // caption_path.
            JSONArray captions = new JSONObject(new String(request.data, Charsets.UTF_8)).getJSONArray("captions");
            for (int i = 0; i < captions.length(); i++) {
                paths.add(captions.getJSONObject(i).getString("caption_path"));
            }
        } catch (JSONException e) {
            // On a JSON error the paths gathered so far are returned; if the second entry lacks
            // caption_path, only the first path comes back. With no usable captions the list is
            // empty.
            VdoUtils.logError("DownloadUtil", Log.getStackTraceString(e));
        }
        return paths;
    }
}
