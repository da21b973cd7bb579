/*
 * Turns a stored DlServiceSpec into a DownloadRequest for one media id. build reads the spec's
 * string values and derives local file names from the manifest URL and the latest position URL. It
 * parses the metadata with MetaParser for title, description, duration and the integrity cloud id,
 * and reads the track ids from the download options JSON. JSON errors from the options or
 * positions propagate to the caller.
 */
package app.database;

import android.net.Uri;

import playback.meta.MetaParser;

import app.player2.MediaItem;

import app.vdo.util.VdoUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DlRequestFactory {
    private final DlServiceSpec spec;
    private final String mediaId;

    public DlRequestFactory(DlServiceSpec spec, String mediaId) {
        this.spec = spec;
        this.mediaId = mediaId;
    }

    /**
     * Returns the position value whose key carries the highest index, or null when the stored
     * value is empty or has no keys. Keys must look like "h_<int>", e.g.
     * {"h_0":"a/x.mp4","h_2":"b/y.mp4"} yields "b/y.mp4".
     */
    private String getLatestPosition() throws JSONException {
        String pos = spec.getValue(DlServiceSpec.KEY_POS);
        if (VdoUtils.isEmpty2(pos)) {
            return null;
        }

        JSONObject json = new JSONObject(pos);
        int maxIdx = -1;
        String maxKey = null;

        Iterator<String> itr = json.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            String[] arr = key.split("_");
            int gIdx = Integer.parseInt(arr[1]);
            if (gIdx > maxIdx) {
                maxIdx = gIdx;
                maxKey = key;
            }
        }

        return null != maxKey ? json.getString(maxKey) : null;
    }

    /**
     * Reads the "tids" array of the download options into an int array; empty options throw
     * JSONException rather than yielding no tracks.
     */
    private int[] getTrackIds() throws JSONException {
        String str = spec.getValue(DlServiceSpec.KEY_DLOPTS);
        if (VdoUtils.isEmpty2(str)) {
            throw new JSONException("empty options");
        }

        JSONArray jsonArr = new JSONObject(str).getJSONArray("tids");
        int[] outArr = new int[jsonArr.length()];
        for (int i = 0; i < jsonArr.length(); ++i) {
            outArr[i] = jsonArr.getInt(i);
        }
        return outArr;
    }

    public DownloadRequest build() throws JSONException {
        final String type = spec.getValue(DlServiceSpec.KEY_TYPE);
        final String locationUrl = spec.getValue(DlServiceSpec.KEY_LOC);
        final String manifestUrl = spec.getValue(DlServiceSpec.KEY_MANF);
        final String licenseUrl = spec.getValue(DlServiceSpec.KEY_LIC);
        final String licToken = spec.getValue(DlServiceSpec.KEY_LICTKN);
        final String meta = spec.getValue(DlServiceSpec.KEY_META);

        // The manifest's last path segment names the local copy and ".ori" is appended for the
        // original, e.g. ".../v/main.mpd" gives "main.mpd" and "main.mpd.ori".
        final String manfOutFilename = Uri.parse(manifestUrl).getLastPathSegment();
        final String manfOriFilename = manfOutFilename + ".ori";

        final MetaParser parser = new MetaParser(meta);
        final String title = parser.getTitle();
        final String desc = parser.getDescription();
        final long metaDurMs = parser.getDurationMillis();

        final MediaItem key = new MediaItem(3, mediaId, title, desc, metaDurMs);
        final int[] trackIds = getTrackIds();

        final String mediaUrl = getLatestPosition();
        final String mediaFilename;
        // With no position, the media URL and its file name both stay null.
        if (null != mediaUrl) {
            mediaFilename = Uri.parse(mediaUrl).getLastPathSegment();
        } else {
            mediaFilename = null;
        }
        final String certUrl = parser.getIntegrityCloudId();

        // Arguments follow the DownloadRequest constructor order; the integrity cloud id fills its
        // certificateUrl.
        return new DownloadRequest(
                mediaId,
                type,
                meta,
                manifestUrl,
                licenseUrl,
                licToken,
                mediaUrl,
                locationUrl,
                mediaFilename,
                manfOutFilename,
                manfOriFilename,
                key,
                trackIds,
                certUrl);
    }
}
