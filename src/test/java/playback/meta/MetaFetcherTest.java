/*
 * Drives MetaFetcher against StandInServer under Robolectric and checks the order of its listener
 * calls. Each test builds a fresh fetcher through fetch, which starts it with a Recorder and turns
 * the main looper until a success or failure arrives. The @After method then stops whichever
 * fetcher the test left. Here the first try of each fetch reports a retry with code -1, so the
 * runs differ in what follows: a parsed meta, an immediate 404, or five retries in all and then a
 * failure.
 */
package playback.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.player2.PlayerOption;
import standin.StandInServer;
import testutil.Loopers;

@RunWith(RobolectricTestRunner.class)
public class MetaFetcherTest {

    /**
     * Meta document for the first test. The duration is in seconds and comes out as 90_000 ms. The
     * speeds mix a number and a string, yet both come out as doubles. skipDuration 5 becomes 5000
     * ms.
     */
    static final String META = "{\"title\":\"Big Buck\",\"duration\":90,\"tech\":[\"hlse\",\"dash\"],"
            + "\"posters\":[{\"url\":\"https://dev.player.example/media/p.jpg\",\"height\":360}],"
            + "\"captions\":[{\"url\":\"https://dev.player.example/media/en.vtt\",\"lang\":\"en\",\"label\":\"English\",\"isDefault\":true}],"
            + "\"chapters\":[{\"title\":\"Intro\",\"startTime\":\"0\"},{\"title\":\"End\",\"startTime\":\"80\"}],"
            + "\"playerConfig\":{\"options\":{\"playbackSpeedOptions\":[1,\"1.5\"],\"skipDuration\":5,\"conserveSpeedAcrossSession\":true}}}";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private MetaFetcher fetcher;

    /** Records the listener's calls in order. */
    static final class Recorder implements MetaFetcher.Listener {
        final List<String> calls = new ArrayList<>();
        String json;
        Throwable throwable;
        /**
         * Set by both terminal callbacks and polled by fetch. onRetry leaves it false, because the
         * fetcher keeps going after a retry.
         */
        boolean done;

        @Override
        public void onSuccess(Object clientTag, int responseCode, String json, long elapsedMillis, String url) {
            calls.add("success " + responseCode + " " + url);
            this.json = json;
            done = true;
        }

        @Override
        public void onFailure(Object clientTag, int responseCode, String json, Throwable throwable, String url) {
            calls.add("failure " + responseCode);
            this.throwable = throwable;
            done = true;
        }

        @Override
        public void onRetry(Object clientTag, int failedCode, String nextUrl, boolean nextUseProxy) {
            calls.add("retry " + failedCode + " proxy=" + nextUseProxy);
        }
    }

    @After
    public void stopFetcher() {
        if (fetcher != null) fetcher.stop();
    }

    private Recorder fetch(String url) throws Exception {
        Recorder recorder = new Recorder();
        // Kept in the field so that stopFetcher can stop it even when the wait below times out.
        fetcher = new MetaFetcher(RuntimeEnvironment.getApplication());
        fetcher.start(url, "tag", recorder);
        // Results come back to the main looper from other threads, so the looper must be turned
        // until done, for at most 20 s.
        Loopers.idleMainUntil(() -> recorder.done, 20_000);
        return recorder;
    }

    @Test
    public void fetchesTheMetaFromTheServerThenParsesIt() throws Exception {
        File meta = new File(data.getRoot(), "meta");
        assertTrue(meta.mkdirs());
        // The server answers /api/meta/v1 with the content of meta/v1.json, as the success below
        // shows.
        Files.write(new File(meta, "v1.json").toPath(), META.getBytes("UTF-8"));
        StandInServer.start(data.getRoot());

        Recorder recorder = fetch("https://dev.player.example/api/meta/v1");

        // no Cronet provider here: the first try fails and the retry goes over the platform connection
        assertEquals(List.of("retry -1 proxy=false", "success 200 https://dev.player.example/api/meta/v1"), recorder.calls);
        PlayerOption option = new MetaParser(recorder.json).buildPlayerConfig(null);
        assertEquals("Big Buck", option.getTitle());
        assertEquals(Long.valueOf(90_000), option.getDuration());
        assertEquals("en", option.getCaptions().get(0).getLang());
        assertEquals(2, option.getChapters().size());
        assertEquals(Integer.valueOf(360), option.getPosters().get(0).getHeight());
        ControlsConfig controls = option.getPlayerConfig().getControls();
        assertEquals(List.of(1.0, 1.5), controls.getSpeeds());
        assertEquals(5000, controls.getSkipDurationMs());
        assertTrue(controls.getConserveSpeedAcrossSession());
    }

    @Test
    public void aMissingMetaFailsAtOnceWithItsStatus() throws Exception {
        StandInServer.start(data.getRoot());

        Recorder recorder = fetch("https://dev.player.example/api/meta/absent");

        // The 404 ends the fetch at once with its status, and no second retry follows it.
        assertEquals(List.of("retry -1 proxy=false", "failure 404"), recorder.calls);
    }

    @Test
    public void anUnreachableHostGivesUpAfterFiveRetries() throws Exception {
        Recorder recorder = fetch("https://unreachable.example/api/meta/v1");

        // Five retry calls come first, then one failure; a host that can't be reached gives -1
        // with a throwable rather than a status.
        assertEquals(6, recorder.calls.size());
        assertEquals("failure -1", recorder.calls.get(5));
        assertNotNull(recorder.throwable);
        // The fifth retry is not a proxy one.
        assertFalse(recorder.calls.get(4).endsWith("proxy=true"));
    }
}
