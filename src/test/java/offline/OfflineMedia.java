package offline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.player2.PlaybackError;

import java.io.File;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.StandInServer;
import testutil.Loopers;

/**
 * The offline test media (src/test/resources/offline): meta "off1" and its two-second Widevine
 * DASH clip (two video representations, one audio), served by the stand-in server.
 */
public final class OfflineMedia {
    public static final String VIDEO_ID = "off1";
    public static final String MANIFEST = "https://dev.videohost.example/media/off1/manifest.mpd";

    private OfflineMedia() {
    }

    /**
     * Serves the media, on a device whose network is validated (what downloads require; the
     * host's default network is not).
     */
    public static StandInServer serve() throws URISyntaxException {
        // The active network is given the INTERNET and VALIDATED capabilities, because downloads
        // wait for a validated network.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The resources must exist as files, because new File(URI) rejects any URI whose scheme is
        // not "file", for example a jar entry.
        return StandInServer.start(new File(OfflineMedia.class.getResource("/offline").toURI()));
    }

    /** The bytes of the named files of off1's clip. */
    public static long size(String... names) throws URISyntaxException {
        long size = 0;
        for (String name : names) {
            // A missing name makes getResource return null, so toURI throws NullPointerException.
            size += new File(OfflineMedia.class.getResource("/offline/media/off1/" + name).toURI()).length();
        }
        return size;
    }

    /** The download options of off1, fetched the way a caller does (MetaFetcher, on the main looper). */
    public static MediaSource fetchOptions(Context context) throws InterruptedException {
        // The reference holds either a MediaSource or a PlaybackError, whichever callback fires.
        AtomicReference<Object> result = new AtomicReference<>();
        new MetaFetcher(context).loadWithVideoId("otp1", VIDEO_ID, null, new MetaFetcher.MetaCallback() {
            @Override
            public void onSuccess(MediaSource source) {
                result.set(source);
            }

            @Override
            public void onError(PlaybackError error) {
                result.set(error);
            }
        });
        Loopers.idleMainUntil(() -> result.get() != null, 10_000);
        // An error becomes an AssertionError carrying its text, so a test fails at the fetch and
        // not at a later cast.
        if (result.get() instanceof PlaybackError) {
            throw new AssertionError(result.get().toString());
        }
        return (MediaSource) result.get();
    }
}
