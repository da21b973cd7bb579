/*
 * Checks two parts of DownloadStatus. A completed Media3 download whose request the library has
 * not stored counts as expired, and mapState turns each Media3 download state into the library's
 * own state number.
 */
package offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;

import java.nio.charset.StandardCharsets;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadStatusTest {

    @Test
    public void aDownloadThatIsNotStoredHasExpired() throws Exception {
        OfflineMedia.serve();
        DownloadRequest request = new DownloadRequest.Builder("not-stored", Uri.parse(OfflineMedia.MANIFEST))
                .setData("{}".getBytes(StandardCharsets.UTF_8)).build();
        // The state is COMPLETED, so an unfinished download cannot be why it is expired.
        Download download = new Download(request, Download.STATE_COMPLETED, 0, 0, 0, 0, 0);

        assertTrue(DownloadStatus.fromDownloadTask(download).isExpired(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void media3DownloadStatesMapToTheLibrarysStates() {
        int[] media3 = {Download.STATE_QUEUED, Download.STATE_STOPPED, Download.STATE_DOWNLOADING,
                Download.STATE_COMPLETED, Download.STATE_FAILED, Download.STATE_REMOVING, Download.STATE_RESTARTING};
        // Position by position: queued 2, stopped 4, downloading 3, completed 5, failed 6,
        // removing 7, restarting 8, so stopped and downloading swap order relative to the input.
        assertArrayEquals(new int[]{2, 4, 3, 5, 6, 7, 8}, IntStream.of(media3).map(DownloadStatus::mapState).toArray());
    }
}
