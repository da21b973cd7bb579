package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DbAdapter;
import app.player2.PlaybackError;
import app.storage.DbHelper;
import app.video.MediaSource;
import drm.session.SessionHandler;
import standin.StandInServer;
import testutil.Loopers;
import testutil.Singletons;

/** What SpecLoader makes of a source: the tech it picks and, offline, the stored key set. */
@RunWith(RobolectricTestRunner.class)
public class SpecLoaderTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private StreamType type;
    private PlayerApi.PlaybackConfig config;
    private PlaybackError error;

    @After
    public void forget() {
        Singletons.reset();
    }

    private void load(MediaSource source) throws Exception {
        // The first argument to onSpecLoaded and onError is not used; only the config, the type
        // and the error are kept.
        SpecLoader loader = new SpecLoader(context, source, null, DbAdapter.getInstance(context), new SpecLoader.LoadListener() {
            @Override
            public void onSpecLoaded(Object token, PlayerApi.PlaybackConfig playbackConfig, StreamType streamType, SessionHandler handler) {
                config = playbackConfig;
                type = streamType;
            }

            @Override
            public void onError(Object token, PlaybackError playbackError) {
                error = playbackError;
            }
        });
        loader.startLoad(context, this);
        // The wait ends on either outcome; a type or error left over from an earlier load would
        // end it at once.
        Loopers.idleMainUntil(() -> type != null || error != null, 20_000);
        loader.release();
    }

    /**
     * The varargs go to setCaptionLanguages; the first test passes "*" and then "*", "-dash"
     * through it and gets a different tech for each, so these values steer the choice.
     */
    private MediaSource online(String videoId, String token, String... protocols) throws Exception {
        return new MediaSource.Builder().setToken(token).setVideoId(videoId).setCaptionLanguages(protocols)
                .setPrivacyEnhanced(true).build();
    }

    @Test
    public void theTechIsTheFirstTheFilterLeavesThatThisDeviceCanPlay() throws Exception {
        // The metadata files are written before the server starts: "both" lists dash before hlse
        // and carries a dash manifest and licence server, "hls" lists only hlse.
        File meta = new File(data.getRoot(), "meta");
        meta.mkdirs();
        Files.write(new File(meta, "both.json").toPath(), ("{\"tech\":[\"dash\",\"hlse\"],\"dash\":{\"manifest\":\"m\","
                + "\"licenseServers\":{\"com.widevine.alpha\":\"https://l/:authToken\"}},\"posters\":[],\"captions\":[]}").getBytes());
        Files.write(new File(meta, "hls.json").toPath(), "{\"tech\":[\"hlse\"],\"posters\":[],\"captions\":[]}".getBytes());
        StandInServer.start(data.getRoot());

        load(online("both", "otp", "*"));
        // With "*" nothing is taken out, so dash, listed first, is the pick.
        assertEquals(StreamType.DASH, type);

        // Cleared so that the next load() waits for its own result instead of ending on this one.
        type = null;
        // Adding "-dash" removes dash, leaving hlse as the first remaining tech.
        load(online("both", "otp", "*", "-dash"));
        assertEquals(StreamType.HLSE, type);

        type = null;
        // A token in header.payload form for hlse-only media gives no type and error code 1220;
        // type stays null because it was cleared just above.
        load(online("hls", "header.payload", "*"));
        assertNull(type);
        assertEquals(1220, error.code);
    }

    @Test
    public void anOfflineSourceCarriesItsStoredKeySet() throws Exception {
        // The asserts below expect the key set built from this row: ext_k is keyId as stored, and
        // ext_manf is filePath and manifest joined by the platform separator.
        ContentValues row = new ContentValues();
        row.put("mediaId", "v9");
        row.put("keyId", "a2V5OQ==");
        row.put("filePath", "/data/v9");
        row.put("manifest", "manifest.mpd");
        // dlspec holds the metadata JSON as a string under "dss.meta", which is where this test's
        // tech (dash) comes from, since no server is started.
        row.put("dlspec", new JSONObject().put("dss.meta", "{\"tech\":[\"dash\"],\"posters\":[],\"captions\":[]}").toString());
        new DbHelper(context).getWritableDatabase().insert("offline_vdos", null, row);

        // A source carrying only an origin, matched here to the row whose mediaId is v9.
        load(new MediaSource.Builder().setOrigin("v9").build());

        assertEquals(StreamType.DASH, type);
        JSONObject keys = new JSONObject(config.offlineKeyJson);
        assertEquals("/data/v9" + File.separator + "manifest.mpd", keys.getString("ext_manf"));
        assertEquals("ksid", keys.getString("ext_kt"));
        assertEquals("a2V5OQ==", keys.getString("ext_k"));
    }
}
