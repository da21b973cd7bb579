/*
 * Tests MetaParser on small JSON strings under Robolectric. It covers the defaults
 * buildPlayerConfig fills in, and how an override map and a scrub path change the built controls.
 * It also covers which fields are required and the single-field getters that work apart from
 * building.
 */
package playback.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.player2.Chapter;
import app.player2.PlayerOption;

@RunWith(RobolectricTestRunner.class)
public class MetaParserTest {

    /**
     * Posters must be present for a build to succeed; captions may be left out.
     */
    private static final String MINIMAL = "{\"posters\":[],\"captions\":[]}";

    @Test
    public void absentOptionsTakeTheirDefaults() throws Exception {
        PlayerOption option = new MetaParser(MINIMAL).buildPlayerConfig(null);
        ControlsConfig controls = option.getPlayerConfig().getControls();

        assertEquals("", option.getTitle());
        assertEquals(Long.valueOf(0), option.getDuration());
        // Controls absent from the JSON take defaults: skip 10 s, save offline on,
        // picture-in-picture off and no speeds.
        assertEquals("#FF4081", controls.getPrimaryColor());
        assertEquals(10_000, controls.getSkipDurationMs());
        assertTrue(controls.getEnableSaveOffline());
        assertFalse(controls.getEnablePiP());
        assertTrue(controls.getSpeeds().isEmpty());
        assertTrue(controls.getCollapseInSettings().isEmpty());
    }

    @Test
    public void overridesReplaceConfiguredOptionsAndCollapsedSettingsGrow() throws Exception {
        String json = "{\"posters\":[],\"captions\":[],\"playerConfig\":{\"id\":\"x\",\"options\":"
                + "{\"id\":\"p1\",\"enablePiP\":false,\"collapseInSettings\":[\"speed\"],\"enableReportBug\":true}}}";
        HashMap<String, Object> overrides = new HashMap<>();
        overrides.put("enablePiP", true);

        PlayerOption option = new MetaParser(json).buildPlayerConfigFor(overrides, "player");

        // The options' own id, p1, becomes the config id rather than the playerConfig's x.
        assertEquals("p1", option.getPlayerConfig().getId());
        // The override map wins over the JSON's enablePiP false.
        assertTrue(option.getPlayerConfig().getControls().getEnablePiP());
        // The configured entry keeps its place, and feedback and aboutPlayer follow it.
        assertEquals(List.of("speed", "feedback", "aboutPlayer"), option.getPlayerConfig().getControls().getCollapseInSettings());
        // The second argument of buildPlayerConfigFor comes out as the scrub path.
        assertEquals("player", option.getPlayerConfig().getControls().getScrubPath());
    }

    @Test
    public void postersAreRequired() throws Exception {
        // Missing posters fail at build time; a null string fails already in the constructor.
        assertThrows(JSONException.class, () -> new MetaParser("{\"captions\":[]}").buildPlayerConfig(null));
        assertThrows(JSONException.class, () -> new MetaParser(null));
    }

    @Test
    public void aMetaWithoutCaptionsGivesNoCaptions() throws Exception {
        // With captions absent, the list comes back empty rather than null.
        assertTrue(new MetaParser("{\"posters\":[]}").buildPlayerConfig(null).getCaptions().isEmpty());
    }

    @Test
    public void fieldsReadOnTheirOwn() throws Exception {
        MetaParser parser = new MetaParser("{\"tech\":[\"dash\"],\"integrityCloudId\":123,"
                + "\"dash\":{\"manifest\":\"m.mpd\",\"licenseServers\":{\"com.widevine.alpha\":\"https://l/:authToken\"}},"
                + "\"chapters\":[{\"startTime\":\"5\"},{\"title\":\"B\"}]}");

        assertEquals("m.mpd", parser.getDashManifest("dash"));
        // getDashManifest reads the object named by its argument, so an absent hls key gives null.
        assertNull(parser.getDashManifest("hls"));
        assertEquals("https://l/:authToken", parser.getWidevineLicenseServer());
        // A numeric integrityCloudId comes back as its decimal text, and an absent one as null.
        assertEquals("123", parser.getIntegrityCloudId());
        assertNull(new MetaParser("{}").getIntegrityCloudId());
        ArrayList<Chapter> chapters = parser.parseChapters(new ArrayList<>());
        // A chapter field left out reads as an empty string.
        assertEquals(new Chapter("", "5"), chapters.get(0));
        assertEquals(new Chapter("B", ""), chapters.get(1));
    }
}
