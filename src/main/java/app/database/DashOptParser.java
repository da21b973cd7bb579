/*
 * Turns a parsed DASH manifest into a flat track list built from the first period's first video
 * and first audio adaptation sets. parse checks the manifest shape and collects the audio
 * representations, then the video ones, through addFormats. Each representation becomes a
 * MediaTrack2 built by createFormat, whose id packs the period, set and representation ids
 * together. Structural gaps and bad set or format ids give TrackList.EMPTY rather than an
 * exception.
 */
package app.database;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Period;

import app.player2.MediaTrack2;
import app.vdo.util.VdoUtils;

import java.util.ArrayList;
import java.util.List;

public final class DashOptParser {

    /**
     * Copies size, MIME type, codecs, bitrate, language and label from the Format, and records the
     * set and representation positions so a track can be matched back to the manifest.
     */
    private static MediaTrack2 createFormat(int id, int type, Format format, int periodIndex,
                                           int setIndex, int repIndex) {
        return new MediaTrack2(
                id,
                type,
                format.width,
                format.height,
                format.sampleMimeType,
                format.codecs,
                format.bitrate,
                format.language,
                format.label,
                setIndex,
                repIndex
        );
    }

    /**
     * Appends one track per representation, in manifest order, to formats and that
     * representation's first base URL to urls, so the two lists stay index-aligned.
     */
    private static void addFormats(List<MediaTrack2> formats,
                                  List<String> urls,
                                  AdaptationSet adaptationSet,
                                  int trackType,
                                  int periodIndex, int setIndex) {
        // -1 marks a set with no usable id; the resulting exception makes parse return
        // TrackList.EMPTY.
        if (adaptationSet.id == -1) {
            throw new IllegalArgumentException();
        }
        final int repCount = adaptationSet.representations.size();
        for (int j = 0; j < repCount; j++) {
            final Format format = adaptationSet.representations.get(j).format;
            MediaTrack2 mediaTrack2 = createFormat(VdoUtils
                            .packIndices(periodIndex, (int) adaptationSet.id,
                                    Integer.parseInt(format.id)),
                    VdoUtils.normalizeCode(trackType), format, periodIndex, setIndex, j);

            // Assumes each representation has at least one base URL; an empty list throws
            // IndexOutOfBoundsException, which parse does not catch.
            String url = adaptationSet.representations.get(j).baseUrls.get(0).url;
            formats.add(mediaTrack2);
            urls.add(url);
        }
    }

    /**
     * Returns TrackList.EMPTY when there is no period, when the video or audio set is missing or
     * empty, or when an adaptation set has id -1. Throws for any input that is not a DashManifest.
     */
    public TrackList parse(Object manifest) {
        if (!(manifest instanceof DashManifest)) {
            throw new IllegalArgumentException();
        }
        DashManifest mpd = (DashManifest) manifest;
        int periodCount = mpd.getPeriodCount();
        if (periodCount < 1) {
            return TrackList.EMPTY;
        }
        // Only the first period is read; later periods are ignored.
        Period period = mpd.getPeriod(0);
        int periodIndex;
        try {
            // A non-numeric period id, such as "p0", falls back to 0 for the packed track ids.
            periodIndex = Integer.parseInt(period.id);
        } catch (NumberFormatException e) {
            periodIndex = 0;
            VdoUtils.logError("DashOptExt", Log.getStackTraceString(e));
        }
        // Each lookup gives the first adaptation set of that type, or -1 when the period has none.
        final int videoAdaptationIndex = period.getAdaptationSetIndex(C.TRACK_TYPE_VIDEO);
        final int audioAdaptationIndex = period.getAdaptationSetIndex(C.TRACK_TYPE_AUDIO);
        if (audioAdaptationIndex == -1 || videoAdaptationIndex == -1) {
            return TrackList.EMPTY;
        }
        AdaptationSet audioAdaptationSet = period.adaptationSets.get(audioAdaptationIndex);
        AdaptationSet videoAdaptationSet = period.adaptationSets.get(videoAdaptationIndex);
        if (audioAdaptationSet.representations.isEmpty()
                || videoAdaptationSet.representations.isEmpty()) {
            return TrackList.EMPTY;
        }
        List<MediaTrack2> formats = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        try {
            // Audio is added before video, so the returned array lists every audio track before
            // the video tracks.
            addFormats(formats, urls, audioAdaptationSet, 1, periodIndex
                    , audioAdaptationIndex);
            addFormats(formats, urls, videoAdaptationSet, 2, periodIndex,
                    videoAdaptationIndex);
        } catch (IllegalArgumentException e) {
            VdoUtils.logError("DashOptExt", Log.getStackTraceString(e));
            return TrackList.EMPTY;
        }
        return new TrackList(formats
                .toArray(new MediaTrack2[formats.size()]));
    }
}
