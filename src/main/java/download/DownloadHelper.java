package download;

import android.content.Context;
import android.util.Pair;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.player2.Caption;

/**
 * Reads downloaded media: the cache the downloads are stored in and the caption files saved with
 * a download.
 */
public final class DownloadHelper {

    private static SimpleCache downloadCache;

    private DownloadHelper() {
    }

    /** The process's download cache, in the app's files folder. */
    private static synchronized SimpleCache getDownloadCache(Context context) {
        if (downloadCache == null) {
            Context app = context.getApplicationContext();
            downloadCache = new SimpleCache(new File(app.getFilesDir(), "downloads/exoplayer"),
                    new NoOpCacheEvictor(), new StandaloneDatabaseProvider(app));
        }
        return downloadCache;
    }

    /** A read-only source over the download cache, for playing the given download. */
    public static CacheDataSource.Factory createDrmInfo(Context context, DownloadRequest request) {
        return new CacheDataSource.Factory()
                .setCache(getDownloadCache(context))
                .setCacheWriteDataSinkFactory(null);
    }

    /**
     * The saved caption files of a download as (local path, caption) pairs, from the "captions"
     * array of its request data; none when the data holds no such array.
     */
    public static List<Pair<String, Caption>> getCaptionPairs(DownloadRequest request) {
        List<Pair<String, Caption>> pairs = new ArrayList<>();
        try {
            JSONObject data = new JSONObject(new String(request.data, StandardCharsets.UTF_8));
            JSONArray captions = data.optJSONArray("captions");
            for (int i = 0; captions != null && i < captions.length(); i++) {
                JSONObject entry = captions.getJSONObject(i);
                pairs.add(Pair.create(entry.getString("caption_path"),
                        Caption.Companion.parse(entry.getJSONObject("caption_info"))));
            }
        } catch (JSONException e) {
            return pairs;
        }
        return pairs;
    }
}
