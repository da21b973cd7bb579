/*
 * Tests MetaFetcher against the offline off1 media and against meta files written into a temporary
 * folder. One test fetches download options through OfflineMedia.fetchOptions and checks the
 * tracks read from the manifest, the meta fields and the token carried in the license URL. The
 * load helper queues several loads on one fetcher and returns once exactly one callback has
 * answered. The last test expects error code 3106 for a meta lacking its tech list or its
 * manifest.
 */
package offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import app.database.DashOptResponse;
import app.player2.MediaTrack2;
import app.player2.PlaybackError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testutil.Loopers;

@RunWith(RobolectricTestRunner.class)
public class MetaFetcherTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void theDownloadOptionsOfAVideoAreTheTracksOfItsManifest() throws Exception {
        OfflineMedia.serve();
        // Counted before the fetch, so the wait below can tell when the preparer thread started
        // for this manifest has ended, whatever other tests left running.
        long preparers = preparerThreads();
        DashOptResponse options = (DashOptResponse) OfflineMedia.fetchOptions(RuntimeEnvironment.getApplication());
        // the manifest's preparer is released once its tracks are read
        Loopers.idleMainUntil(() -> preparerThreads() == preparers, 5_000);

        List<String> tracks = new ArrayList<>();
        for (MediaTrack2 track : options.tracks) {
            // Each track becomes type:heightp@bitrate, for example "2:36p@20000"; the audio
            // track's height is -1.
            tracks.add(track.type + ":" + track.height + "p@" + track.bitrate);
        }
        assertEquals(List.of("2:36p@20000", "2:72p@40000", "1:-1p@8000"), tracks);
        assertEquals("off1", options.uri);
        assertEquals("Offline clip", options.drm.title);
        assertEquals(2000, options.drm.duration);
        assertEquals(OfflineMedia.MANIFEST, options.requestInfo);
        String prefix = "https://dev.videohost.example/license/wv/";
        // The signed token is the license prefix followed by URL-safe Base64 of a JSON object,
        // whose otp must be the one passed to the fetch.
        JSONObject token = new JSONObject(new String(Base64.decode(options.signedToken.substring(prefix.length()),
                Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("otp1", token.getString("otp"));
    }

    private static long preparerThreads() {
        // Counts live threads whose name matches exactly.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("ExoPlayer:DownloadHelper")).count();
    }

    /** Loads each video id in turn on one fetcher, and gives what its callback was told. */
    private static List<String> load(String... videoIds) throws Exception {
        // Copy-on-write, so it can be read here while callbacks add to it.
        List<String> results = new CopyOnWriteArrayList<>();
        MetaFetcher fetcher = new MetaFetcher(RuntimeEnvironment.getApplication());
        for (String videoId : videoIds) {
            fetcher.loadWithVideoId("otp1", videoId, null, new MetaFetcher.MetaCallback() {
                @Override
                public void onSuccess(MediaSource source) {
                    results.add(videoId + ": " + source.uri);
                }

                @Override
                public void onError(PlaybackError error) {
                    results.add(videoId + ": " + error.code);
                }
            });
        }
        // the first post only, then time for a fetch it starts to answer
        shadowOf(Looper.getMainLooper()).runOneTask();
        Thread.sleep(500);
        // Returns as soon as one result is in, so any later answer is not part of the list.
        Loopers.idleMainUntil(() -> results.size() == 1, 10_000);
        return results;
    }

    @Test
    public void aSecondLoadBeforeTheFirstFetchIsTheOneAnswered() throws Exception {
        OfflineMedia.serve();
        // gone is loaded first and off1 second; the single answer is off1's, so the earlier load
        // is dropped rather than answered.
        assertEquals(List.of("off1: off1"), load("gone", OfflineMedia.VIDEO_ID));
    }

    @Test
    public void aMetaWithoutItsTechOrItsManifestEndsInAnError() throws Exception {
        File meta = new File(data.getRoot(), "meta");
        assertTrue(meta.mkdirs());
        // An empty meta object, with no tech list.
        Files.write(new File(meta, "notech.json").toPath(), "{}".getBytes("UTF-8"));
        // A tech list and a license server, but no manifest entry.
        Files.write(new File(meta, "nomanifest.json").toPath(), ("{\"tech\":[\"dash\"],\"dash\":{\"licenseServers\":"
                + "{\"com.widevine.alpha\":\"https://dev.videohost.example/license/wv/:authToken\"}}}").getBytes("UTF-8"));
        // Serves the temporary folder, where the two meta files were written.
        StandInServer.start(data.getRoot());
        assertEquals(List.of("notech: 3106"), load("notech"));
        assertEquals(List.of("nomanifest: 3106"), load("nomanifest"));
    }
}
