/*
 * Feeds hand-built Media3 exceptions to toPlaybackError on DashPlayer and HlsPlayer and checks the
 * resulting code and message, without loading any media. The helpers wrap causes the way Media3
 * surfaces them. Source failures become ExoPlaybackException source errors. Licence failures
 * become a LicenseException inside a MediaDrmCallbackException inside a DrmSessionException. The
 * last test calls the private player listener by reflection to check that two licence codes become
 * retry broadcasts instead of errors.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.net.Uri;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Format;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.video.MediaSource;
import playback.meta.ErrorMessages;

/** The players' mapping of Media3 errors to the library's codes and messages. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMappingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DashPlayer dash = new DashPlayer(context, new SurfaceView(context), null);
    private final HlsPlayer hls = new HlsPlayer(context, new SurfaceView(context), null);

    @After
    public void release() {
        dash.release2();
        hls.release2();
    }

    private static ExoPlaybackException source(IOException cause) {
        // The error code given here is unspecified, so the mapping has to work from the cause
        // alone.
        return ExoPlaybackException.createForSource(cause, PlaybackException.ERROR_CODE_UNSPECIFIED);
    }

    private static ExoPlaybackException licence(WrappedLicenseSource.LicenseException cause) {
        // Empty URI and headers with 0 bytes loaded, so only the wrapped cause can drive the
        // mapping.
        IOException callback = new androidx.media3.exoplayer.drm.MediaDrmCallbackException(
                new DataSpec(Uri.EMPTY), Uri.EMPTY, Collections.emptyMap(), 0, cause);
        return source(new DrmSession.DrmSessionException(callback, PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED));
    }

    private static HttpDataSource.InvalidResponseCodeException http(String url, int status) {
        return new HttpDataSource.InvalidResponseCodeException(status, null, null, new HashMap<>(),
                new DataSpec(Uri.parse(url)), new byte[0]);
    }

    /**
     * Checks both the code and that the message is the library's own text for that code.
     */
    private static void assertCode(int code, PlaybackError error) {
        assertEquals(code, error.errorCode);
        assertEquals(ErrorMessages.getErrorMessage(code), error.message);
    }

    @Test
    public void licenceErrors() {
        // A LicenseException carrying its own code and message, 2005 and licence refused, has both
        // passed through rather than replaced by a library message.
        PlaybackError refused = dash.toPlaybackError(licence(new WrappedLicenseSource.LicenseException(
                WrappedLicenseSource.ErrorType.KEY, 2005, "licence refused", 403, null)));
        assertEquals(2005, refused.errorCode);
        assertEquals("licence refused", refused.message);
        // With no code (-1) and no message, a key request's HTTP 503 maps to 5152 and the library
        // text.
        assertCode(5152, dash.toPlaybackError(licence(new WrappedLicenseSource.LicenseException(
                WrappedLicenseSource.ErrorType.KEY, -1, null, 503, null))));
        // A provisioning failure carrying HTTP 400 maps to 6178, apart from key requests.
        assertCode(6178, dash.toPlaybackError(licence(new WrappedLicenseSource.LicenseException(
                WrappedLicenseSource.ErrorType.PROVISION, http("https://x/p", 400)))));
        // A key request failing with a plain IOException and no HTTP status gives 5151.
        assertCode(5151, dash.toPlaybackError(licence(new WrappedLicenseSource.LicenseException(
                WrappedLicenseSource.ErrorType.KEY, new IOException("reset")))));
        // KeysExpiredException with no LicenseException in the chain gives 6187.
        IOException expired = new androidx.media3.exoplayer.drm.MediaDrmCallbackException(
                new DataSpec(Uri.EMPTY), Uri.EMPTY, Collections.emptyMap(), 0, new KeysExpiredException());
        assertCode(6187, dash.toPlaybackError(source(new DrmSession.DrmSessionException(expired, 0))));
    }

    @Test
    public void sourceRendererAndUnexpectedErrors() {
        // Manifest URLs (.mpd and .m3u8) map to 5132 under both players, for 404 and 403 here.
        // Segment URLs give 5113 for a DASH 500 and 5112 for an HLS 404.
        assertCode(5132, dash.toPlaybackError(source(http("https://h/v/manifest.mpd", 404))));
        assertCode(5113, dash.toPlaybackError(source(http("https://h/v/seg1.m4s", 500))));
        assertCode(5132, hls.toPlaybackError(source(http("https://h/v/index.m3u8", 403))));
        assertCode(5112, hls.toPlaybackError(source(http("https://h/v/seg1.ts", 404))));
        assertCode(6130, hls.toPlaybackError(source(ParserException.createForMalformedContainer("bad", null))));
        // A decoder that cannot initialise gives 6122, and a crypto error with no key gives 6190.
        assertCode(6122, hls.toPlaybackError(ExoPlaybackException.createForRenderer(
                new MediaCodecRenderer.DecoderInitializationException(new Format.Builder().build(), null, false, 0),
                "video", 0, null, 4, false, 0)));
        assertCode(6190, dash.toPlaybackError(ExoPlaybackException.createForRenderer(
                new MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_NO_KEY, "no key"),
                "video", 0, null, 4, false, 0)));
        // Unexpected errors are told apart by message: setSurface failed gives 6121 and other text
        // gives 6101 here.
        assertCode(6121, hls.toPlaybackError(ExoPlaybackException.createForUnexpected(
                new IllegalStateException("setSurface failed"), 0)));
        assertCode(6101, hls.toPlaybackError(ExoPlaybackException.createForUnexpected(
                new IllegalStateException("other"), 0)));
    }

    @Test
    public void revokedKeysAskForARetry() throws Exception {
        int[] retries = {0};
        // Counts broadcasts of the retry action on the local broadcast manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                retries[0]++;
            }
        }, new IntentFilter("vdo-action-retry-playback"));
        Recorder recorder = new Recorder();
        dash.addListener(recorder);
        // playerListener is private to VdoExoPlayer, so reflection reaches the listener Media3
        // would call.
        Field field = VdoExoPlayer.class.getDeclaredField("playerListener");
        field.setAccessible(true);
        Player.Listener listener = (Player.Listener) field.get(dash);
        // Codes 2036 and 2039 each send one retry broadcast, two in all, and neither reaches the
        // recorder as an event.
        listener.onPlayerError(licence(new WrappedLicenseSource.LicenseException(
                WrappedLicenseSource.ErrorType.KEY, 2036, "keys revoked", 403, null)));
        listener.onPlayerError(licence(new WrappedLicenseSource.LicenseException(
                WrappedLicenseSource.ErrorType.KEY, 2039, "keys revoked", 403, null)));
        assertTrue(example.Host.runUntil(() -> retries[0] == 2, 5_000));
        assertTrue(recorder.events.isEmpty());
    }
}
