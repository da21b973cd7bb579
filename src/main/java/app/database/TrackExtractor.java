/*
 * Lists the downloadable tracks of a content URL. start builds a media3 DownloadHelper and
 * prepares it asynchronously, with this object as its callback. onPrepared walks each renderer's
 * track groups, keeps the usable tracks, releases the helper and hands a TrackList to the caller's
 * Callback; onPrepareError logs, releases the helper and forwards the IOException. start sets
 * callback and contentUrl and the helper callbacks read them, so a second start changes what an
 * earlier preparation reports.
 */
package app.database;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import app.download.DownloadUtil;

import app.player2.MediaTrack2;

import app.vdo.util.VdoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TrackExtractor implements DownloadHelper.Callback {
    interface Callback {
        void onReady(String url, TrackList tracks);

        void onError(IOException e);
    }

    private Callback callback;
    private String contentUrl;

    public void start(Context context, String contentUrl, Callback callback) {
        this.callback = callback;
        this.contentUrl = contentUrl;

        DownloadHelper.forMediaItem(
                context, new MediaItem.Builder().setUri(contentUrl).build(),
                DownloadUtil.createRenderersFactory(context),
                DownloadUtil.createDataSourceFactory()
        ).prepare(this);
    }

    @Override
    public void onPrepared(DownloadHelper mediaPreparer, boolean tracksInfoAvailable) {
        // Only the first period's mapped track info is read.
        MappingTrackSelector.MappedTrackInfo ti = mediaPreparer.getMappedTrackInfo(0);

        List<MediaTrack2> trackList = new ArrayList<>();
        for (int g = 0; g < ti.getRendererCount(); ++g) {
            TrackGroupArray groupArray = ti.getTrackGroups(g);
            int type = ti.getRendererType(g);

            for (int s = 0; s < groupArray.length; ++s) {
                TrackGroup trackGroup = groupArray.get(s);
                for (int c = 0; c < trackGroup.length; ++c) {
                    // Drop type-3 and type-2 tracks whose format lacks the value they need.
                    final boolean shouldFilter1 =
                            (type == 3) && (trackGroup.getFormat(c).label == null);
                    // A bitrate of zero or below, such as Format.NO_VALUE (-1), counts as missing.
                    final boolean shouldFilter2 =
                            (type == 2) && (trackGroup.getFormat(c).bitrate <= 0);

                    if (!shouldFilter1 && !shouldFilter2) {
                        // Renderer index g, group index s and track index c are stored with each
                        // track, locating it within the mapped track info.
                        trackList.add(
                                VdoUtils.buildTrackInfo(
                                        g, s, c, type, trackGroup.getFormat(c)));
                    }
                }
            }
        }

        // The tracks are read, so the preparer's media source and thread are no longer needed.
        mediaPreparer.release();
        // The URL passed to start is returned with the tracks, so the caller can match the result
        // to its request.
        callback.onReady(contentUrl, new TrackList(trackList.toArray(new MediaTrack2[trackList.size()])));
    }

    @Override
    public void onPrepareError(DownloadHelper mediaPreparer, IOException e) {
        VdoUtils.logError("VdoTrackExtractor",
                (e instanceof DownloadHelper.LiveContentUnsupportedException) ? "Downloading live content unsupported" : "Failed to start download");
        mediaPreparer.release();
        callback.onError(e);
    }
}
