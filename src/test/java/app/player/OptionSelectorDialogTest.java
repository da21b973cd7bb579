package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralronia.aegis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import app.player.ui.PlayerHostActivity;
import app.vdo.util.VdoUtils;
import offline.OfflineMedia;
import testutil.Loopers;

/** O1: the save offline dialog lists the manifest's video tracks and submits the chosen indices. */
@RunWith(RobolectricTestRunner.class)
public class OptionSelectorDialogTest {

    @Test
    public void listsTheVideoTracksAndSubmitsTheChosenIndices() throws Exception {
        // Must run before the dialog is built, since the track fetch starts once the sheet shows.
        OfflineMedia.serve();
        PlayerHostActivity activity = Robolectric.buildActivity(PlayerHostActivity.class).setup().get();
        AtomicReference<int[]> chosen = new AtomicReference<>();
        // The video id goes in encoded with VdoUtils.encodeVideoId; the listener records the
        // indices it is given.
        OptionSelectorDialog dialog = new OptionSelectorDialog("otp1", VdoUtils.encodeVideoId(OfflineMedia.VIDEO_ID),
                null, (options, indices, now) -> chosen.set(indices), null, null);
        dialog.showNow(activity.getSupportFragmentManager(), "options");

        RadioGroup videoTracks = dialog.requireView().findViewById(R.id.video_track_group);
        // Tracks are added after a fetch off the main thread, so the rows are waited for, up to 10
        // s.
        Loopers.idleMainUntil(() -> videoTracks.getChildCount() > 0, 10_000);
        // off1: video 36p at 20 kb/s and 72p at 40 kb/s (indices 0, 1), audio at 8 kb/s (index 2)
        assertEquals(2, videoTracks.getChildCount());
        assertEquals("Bitrate: 46 kbps, Size: 0.0 MB", ((RadioButton) videoTracks.getChildAt(1)).getText().toString());

        // a submit with no video track chosen asks for one; the sheet's fetch thread has ended
        dialog.requireView().findViewById(R.id.btn_submit).performClick();
        // With no video track chosen, the listener is never called.
        assertNull(chosen.get());
        assertEquals("Select a track", ShadowToast.getTextOfLatestToast());
        // Waits up to 5 s until no thread named OptionSelectorDialog remains, so none outlives the
        // test.
        Loopers.idleMainUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("OptionSelectorDialog")), 5_000);

        videoTracks.getChildAt(1).performClick();
        dialog.requireView().findViewById(R.id.btn_submit).performClick();
        // Indices run across the manifest's tracks, video first, so the first audio track is index
        // 2.
        assertArrayEquals(new int[]{1, 2}, chosen.get()); // with the first audio track
    }

    /** A token source whose media id holds no video id closes the sheet with the error. */
    @Test
    public void aMediaIdWithoutAVideoIdClosesTheSheet() throws Exception {
        PlayerHostActivity activity = Robolectric.buildActivity(PlayerHostActivity.class).setup().get();
        OptionSelectorDialog dialog = new OptionSelectorDialog("header.payload", "bm90IGpzb24=", null,
                (options, indices, now) -> { }, null, null);
        dialog.showNow(activity.getSupportFragmentManager(), "options");
        // The sheet removes itself; wait up to 5 s for that.
        Loopers.idleMainUntil(() -> !dialog.isAdded(), 5_000);
        // The error toast starts with the callback's name.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("onOptionsNotReceived"));
    }

    /** The system recreates the shown sheet on rotation; having lost its listener, it closes. */
    @Test
    public void aRecreatedSheetCloses() {
        ActivityController<PlayerHostActivity> host = Robolectric.buildActivity(PlayerHostActivity.class).setup();
        new OptionSelectorDialog("otp1", "bm90IGpzb24=", null, (options, indices, now) -> { }, null, null)
                .showNow(host.get().getSupportFragmentManager(), "options");
        // The listener was given to the constructor, so the recreated sheet has none.
        host.recreate();
        // Idle so work posted while restoring runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("options"));
    }
}
