package offline;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import app.database.DashOptResponse;
import app.player2.MediaTrack2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetaFetcherTest {

    @Test
    public void theDownloadOptionsOfAVideoAreTheTracksOfItsManifest() throws Exception {
        OfflineMedia.serve();
        DashOptResponse options = (DashOptResponse) OfflineMedia.fetchOptions(RuntimeEnvironment.getApplication());

        List<String> tracks = new ArrayList<>();
        for (MediaTrack2 track : options.tracks) {
            tracks.add(track.type + ":" + track.height + "p@" + track.bitrate);
        }
        assertEquals(List.of("2:36p@20000", "2:72p@40000", "1:-1p@8000"), tracks);
        assertEquals("off1", options.uri);
        assertEquals("Offline clip", options.drm.title);
        assertEquals(2000, options.drm.duration);
        assertEquals(OfflineMedia.MANIFEST, options.requestInfo);
        String prefix = "https://dev.videohost.example/license/wv/";
        JSONObject token = new JSONObject(new String(Base64.decode(options.signedToken.substring(prefix.length()),
                Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("otp1", token.getString("otp"));
    }
}
