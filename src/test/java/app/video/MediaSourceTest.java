/*
 * Checks how MediaSource is created and copied. createChecked validates the token and video id.
 * The Builder validates the time range and id, and only works on the thread that made it. A
 * filled-in source must come through both a Parcel round trip and toBuilder().build() equal to
 * itself.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.vdo.util.VdoUtils;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {

    /**
     * Sets many builder options at once, so the round trips have non-default values they could
     * lose.
     */
    private static MediaSource full() {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("enablePiP", true);
        return new MediaSource.Builder()
                .setToken("header.payload")
                .setVideoId("v1")
                .setClientId("c1")
                .setTimeRange(5, 60)
                .setCaptionLanguages(new String[]{"en"})
                .disableCookies()
                .setExtras(extras)
                .build();
    }

    @Test
    public void checkedCreationRequiresAJwtAndEncodesTheVideoId() throws Exception {
        MediaSource source = MediaSource.createChecked("header.payload", "v1");
        // The stored id is encoded, so it is decoded before comparing with "v1".
        assertEquals("v1", VdoUtils.extractVideoId(source.videoId));

        IllegalArgumentException badToken = assertThrows(IllegalArgumentException.class,
                () -> MediaSource.createChecked("otp", "v1"));
        assertEquals("token is not in required format", badToken.getMessage());
        IllegalArgumentException badId = assertThrows(IllegalArgumentException.class,
                () -> MediaSource.createChecked("header.payload", ""));
        assertEquals("videoId is not in required format", badId.getMessage());
    }

    @Test
    public void theBuilderRejectsABadTimeRange() {
        // The end must be greater than the start, and the start must not be negative: 10 to 10 and
        // -1 to 10 both throw.
        assertThrows(IllegalArgumentException.class, () -> new MediaSource.Builder().setTimeRange(10, 10).build());
        assertThrows(IllegalArgumentException.class, () -> new MediaSource.Builder().setTimeRange(-1, 10).build());
    }

    @Test
    public void parcelAndBuilderRoundTripsKeepEveryField() {
        MediaSource source = full();
        // keyboardControls is true even though full() never sets it.
        assertTrue(source.keyboardControls);

        Parcel parcel = Parcel.obtain();
        source.writeToParcel(parcel, 0);
        // Rewinds the parcel; reading from the write position would find no data.
        parcel.setDataPosition(0);
        assertEquals(source, MediaSource.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        assertEquals(source, source.toBuilder().build());
        // equals includes clientId, so changing only that field makes the sources differ.
        assertNotEquals(source, source.toBuilder().setClientId("c2").build());
    }

    @Test
    public void theBuilderRejectsAVideoIdItCannotEncode() {
        IllegalArgumentException badId = assertThrows(IllegalArgumentException.class,
                () -> new MediaSource.Builder().setVideoId(""));
        assertEquals("videoId is not in required format", badId.getMessage());
    }

    @Test(expected = IllegalStateException.class)
    public void aBuilderIsUsedOnItsOwnThreadOnly() throws Throwable {
        MediaSource.Builder builder = new MediaSource.Builder();
        Throwable[] thrown = new Throwable[1];
        // The exception is caught on the other thread and stored, because it would not otherwise
        // reach the test thread.
        Thread other = new Thread(() -> {
            try {
                builder.setClientId("c");
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        other.start();
        other.join();
        // Rethrows on the test thread so the expected IllegalStateException is seen. If the setter
        // threw nothing, thrown[0] is null and throw null raises NullPointerException, which fails
        // the test.
        throw thrown[0];
    }
}
