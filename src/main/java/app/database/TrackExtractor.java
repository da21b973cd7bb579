package app.database;

import android.content.Context;

import app.download.DownloadUtil;

import app.player2.MediaTrack2;

import app.vdo.util.VdoUtils;

import g5.j1_2;

import h4.k0_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prepares the content, reports its selectable tracks through Callback, and reports a preparation
 * failure through onError.
 */
public class TrackExtractor implements e5.m_2.c_2 {
    interface Callback {
        void onReady(String url, TrackList tracks);

        void onError(IOException e);
    }

    private Callback callback;
    private String contentUrl;

    /**
     * Holds one callback and URL at a time; starting again before a result arrives replaces them.
     */
    public void start(Context context, String contentUrl, Callback callback) {
        this.callback = callback;
        this.contentUrl = contentUrl;

        e5.m_2.p(
                context, new h4.w_2.c_2().k(contentUrl).a(),
                DownloadUtil.createRenderersFactory(context),
                DownloadUtil.createDataSourceFactory()
        ).G(this);
    }

    @Override
    public void b(e5.m_2 mediaPreparer) {
        // Reads track info for renderer period 0 only.
        j5.t_2.a_2 ti = mediaPreparer.t(0);

        List<MediaTrack2> trackList = new ArrayList<>();
        // The group, sub-group and track indexes are passed unchanged into each track entry, so
        // they must stay in this nesting order.
        for (int g = 0; g < ti.d(); ++g) {
            j1_2 groupArray = ti.f(g);
            int type = ti.e(g);

            for (int s = 0; s < groupArray.a; ++s) {
                k0_2 trackGroup = groupArray.b(s);
                for (int c = 0; c < trackGroup.a; ++c) {
                    // Drop type-3 and type-2 tracks whose format lacks the value they need.
                    final boolean shouldFilter1 =
                            (type == 3) && (trackGroup.a(c).b == null);
                    final boolean shouldFilter2 =
                            (type == 2) && (trackGroup.a(c).h <= 0);

                    if (!shouldFilter1 && !shouldFilter2) {
                        trackList.add(
                                VdoUtils.buildTrackInfo(
                                        g, s, c, type, trackGroup.a(c)));
                    }
                }
            }
        }

        callback.onReady(contentUrl, new TrackList(trackList.toArray(new MediaTrack2[trackList.size()])));
    }

    @Override
    public void c(e5.m_2 mediaPreparer, IOException e) {
        // The exception type only changes the log text; the callback receives every error the same
        // way.
        VdoUtils.logError("VdoTrackExtractor",
                (e instanceof e5.m_2.f_2) ? "Downloading live content unsupported" : "Failed to start download");
        callback.onError(e);
    }
}
