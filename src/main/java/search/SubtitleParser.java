/*
 * Turns a WebVTT caption stream into a CaptionFile of SearchResult cues. It reads the whole stream
 * into memory, lets media3's WebvttParser split it by timing, and joins the texts of each timed
 * group into one cue.
 */
package search;

import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.SubtitleParser.OutputOptions;
import androidx.media3.extractor.text.webvtt.WebvttParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import captions.CaptionFile;

/**
 * Reads a WebVTT caption file into its cues.
 */
public final class SubtitleParser {

    /** Throws when the stream cannot be read or is not WebVTT. */
    public CaptionFile parse(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        // The stream is closed here once it has been fully read.
        input.close();
        byte[] data = bytes.toByteArray();
        List<SearchResult> cues = new ArrayList<>();
        new WebvttParser().parse(data, 0, data.length, OutputOptions.allCues(), cuesWithTiming -> {
            StringBuilder text = new StringBuilder();
            for (Cue cue : cuesWithTiming.cues) {
                if (cue.text != null) {
                    // The cue texts that share one time span are joined with newlines, so "Hello"
                    // and "world" become "Hello\nworld". Cues without text are skipped.
                    text.append(text.length() > 0 ? "\n" : "").append(cue.text);
                }
            }
            // Microseconds become milliseconds by truncating division, so 1500999 µs gives 1500
            // ms.
            cues.add(new SearchResult(cuesWithTiming.startTimeUs / 1000, cuesWithTiming.endTimeUs / 1000,
                    text.toString()));
        });
        return new CaptionFile(cues);
    }
}
