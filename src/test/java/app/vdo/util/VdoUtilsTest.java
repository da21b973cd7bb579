/*
 * Exercises the static helpers of VdoUtils and DeviceInfoCache under Robolectric, which supplies
 * the Android context and a CaptioningManager shadow. Each test covers one helper group: device
 * DRM info and its cache, token shape, tech filtering, caption choice, packing of track indices,
 * video-id and licence-URL encoding, and the Media3 version check.
 */
package app.vdo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.accessibility.CaptioningManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.player2.Caption;

@RunWith(RobolectricTestRunner.class)
public class VdoUtilsTest {

    @Test
    public void deviceDrmInfoComesFromTheDeviceOnceAndIsCached() throws Exception {
        JSONObject info = DeviceInfoCache.getInstance().getDeviceInfo();

        // The device info object must hold exactly 13 keys.
        assertEquals(13, info.length());
        assertEquals("L3", info.getString("securityLevel"));
        assertEquals("Google", info.getString("vendor"));
        // deviceUniqueId is the hex form of the MD5 of the device id's UTF-8 bytes.
        assertEquals(VdoUtils.toHex(VdoUtils.md5("stand-in-device".getBytes("UTF-8"))), info.getString("deviceUniqueId"));
        // assertSame proves that the second call returns the cached object instead of building a
        // new one.
        assertSame(info, DeviceInfoCache.getInstance().getDeviceInfo());
        assertTrue(VdoUtils.isSecureDrmSupported());
    }

    @Test
    public void onlyTwoPartTokensAreJwt() {
        assertTrue(VdoUtils.isJwtToken("header.payload"));
        // A token counts as JWT only with exactly two dot-separated parts, so three parts, no dot
        // or null are all rejected.
        assertFalse(VdoUtils.isJwtToken("h.p.s"));
        assertFalse(VdoUtils.isJwtToken("otp"));
        assertFalse(VdoUtils.isJwtToken(null));
    }

    @Test
    public void techFilterIncludesAndExcludes() {
        String[] techs = {"dash", "hlse", "hls"};
        // A leading minus excludes a name, and "*" keeps everything not excluded, so hlse drops
        // out while dash and hls keep their order. Without "*" the filter is an include list, and
        // mss simply matches nothing.
        assertArrayEquals(new String[]{"dash", "hls"}, VdoUtils.filterStrings(techs, new String[]{"-hlse", "*"}));
        assertArrayEquals(new String[]{"hlse"}, VdoUtils.filterStrings(techs, new String[]{"hlse", "mss"}));
        // An empty filter returns the very same array, not a copy.
        assertSame(techs, VdoUtils.filterStrings(techs, new String[0]));
    }

    @Test
    public void captionChoiceTakesTheDefaultThenTheSystemLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        Caption en = new Caption("u1", "en", "English", false, null);
        Caption fr = new Caption("u2", "fr", "French", false, null);
        Caption deDefault = new Caption("u3", "de", "German", true, null);

        // The caption flagged as default wins even though another caption comes first.
        assertSame(deDefault, VdoUtils.selectCaptionTrack(context, List.of(en, deDefault)));
        // With no default caption, the one whose language matches the CaptioningManager locale is
        // chosen, so setting French makes fr the choice. A null context yields null.
        shadowOf((CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE)).setLocale(Locale.FRENCH);
        assertSame(fr, VdoUtils.selectCaptionTrack(context, List.of(en, fr)));
        assertNull(VdoUtils.selectCaptionTrack(null, List.of(en, fr)));
    }

    @Test
    public void trackIndicesPackAndUnpack() {
        int packed = VdoUtils.packIndices(2, 10, 3);
        // 16707 = 2·8192 + 10·32 + 3, which fits the group starting at bit 13, the track at bit 5
        // and the sample in the low five bits. A group of 8 or a sample of 32 is out of range and
        // rejected.
        assertEquals(16707, packed);
        assertEquals(2, VdoUtils.getGroupIndex(packed));
        assertEquals(10, VdoUtils.getTrackIndex(packed));
        assertEquals(3, VdoUtils.getSampleIndex(packed));
        assertThrows(IllegalArgumentException.class, () -> VdoUtils.packIndices(8, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> VdoUtils.packIndices(0, 0, 32));
    }

    @Test
    public void videoIdsAndLicenceUrlsAreEncoded() throws Exception {
        assertEquals("v1", VdoUtils.extractVideoId(VdoUtils.encodeVideoId("v1")));
        // The ":authToken" placeholder is replaced by the token. A URL without the placeholder is
        // an error rather than being returned unchanged.
        assertEquals("https://l/tok", VdoUtils.replaceAuthToken("https://l/:authToken", "tok"));
        assertThrows(IllegalArgumentException.class, () -> VdoUtils.replaceAuthToken("https://l/x", "tok"));
        assertThrows(IllegalArgumentException.class, () -> VdoUtils.encodeVideoId(""));
    }

    @Test
    public void theBuildsMedia3VersionPasses() {
        // Passes as long as the call returns without throwing.
        VdoUtils.checkMedia3Version();
    }
}
