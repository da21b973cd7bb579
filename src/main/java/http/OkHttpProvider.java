/*
 * Builds one shared object, on the first getInstance call, holding a disk cache in the "media"
 * folder under the app cache directory. The cache is capped at 100 * 1024 * 1024 = 104857600
 * bytes, with least recently used data evicted first. Its data source factory reads from that
 * cache and fetches over HTTP what is not there.
 */
package http;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

/**
 * The process's one media cache and the HTTP data source behind it, which players read streams
 * through.
 */
public final class OkHttpProvider {

    private static OkHttpProvider instance;

    private final CacheDataSource.Factory dataSourceFactory;

    private OkHttpProvider(Context context) {
        SimpleCache cache = new SimpleCache(new File(context.getCacheDir(), "media"),
                new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024), new StandaloneDatabaseProvider(context));
        dataSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory());
    }

    /**
     * Synchronized so that racing first calls build only one SimpleCache, since a second
     * SimpleCache on the same folder fails.
     */
    public static synchronized OkHttpProvider getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the long-lived singleton from holding an activity.
            instance = new OkHttpProvider(context.getApplicationContext());
        }
        return instance;
    }

    public CacheDataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }
}
