package download;

import android.content.Context;
import android.util.Pair;

import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.offline.DownloadRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.DownloadUtil;
import app.player2.Caption;

/**
 * Reads downloaded media: the download cache (DownloadUtil's) and the caption files saved with a
 * download.
 */
public final class DownloadHelper {

    private DownloadHelper() {
    }

    /** A read-only source over the download cache, for playing the given download. */
    public static CacheDataSource.Factory createCacheDataSourceFactory(Context context, DownloadRequest request) {
        // With a null write sink nothing read is written back to the cache. No upstream is set
        // either, so data missing from the cache is not fetched.
        return new CacheDataSource.Factory()
                .setCache(DownloadUtil.getDownloadCache(context))
                .setCacheWriteDataSinkFactory(null);
    }

    /**
     * The saved caption files of a download as (local path, caption) pairs, from the "captions"
     * array of its request data; none when the data holds no such array.
     */
    public static List<Pair<String, Caption>> getCaptionPairs(DownloadRequest request) {
        List<Pair<String, Caption>> pairs = new ArrayList<>();
        try {
            // The request data is read as UTF-8 JSON. Data that is not valid JSON ends here with
            // an empty list.
            JSONObject data = new JSONObject(new String(request.data, StandardCharsets.UTF_8));
            JSONArray captions = data.optJSONArray("captions");
            for (int i = 0; captions != null && i < captions.length(); i++) {
                JSONObject entry = captions.getJSONObject(i);
                pairs.add(Pair.create(entry.getString("caption_path"),
                        Caption.Companion.parse(entry.getJSONObject("caption_info"))));
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop: entries parsed before it are kept and the rest are
            // dropped.
            return pairs;
        }
        return pairs;
    }
}
