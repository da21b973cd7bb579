/*
 * Writes four saved videos with known last-play ages into the offline and auto-resume tables,
 * opens OfflineMediaSheet with one of them marked as playing, and checks the counts each age
 * bucket shows and what a delete leaves. The playing video's deletion is deferred to WorkManager,
 * so the test installs a test WorkManager on a synchronous executor and later releases the delayed
 * job by its tag through the TestDriver. The order matters: the test WorkManager is set up before
 * the sheet can schedule work, and the delay is met only after the delete click has queued the
 * job.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.database.DbAdapter;
import app.storage.DbHelper;

/** O5: the saved videos sheet counts by last play and deletes the right rows; the playing one later. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMediaSheetTest {

    @Test
    public void countsAndDeletesByAge() throws Exception {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        AppCompatActivity activity = host.get();
        // The theme goes on before setup() so that the activity, and the sheet later shown in it,
        // inflate under a MaterialComponents theme.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light);
        host.setup();
        // SynchronousExecutor runs work on the calling thread, so a worker released by the driver
        // has finished when the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        DbAdapter db = DbAdapter.getInstance(activity);
        SQLiteDatabase sql = new DbHelper(activity).getWritableDatabase();
        // saved videos last played 40 days, 10 days and no time ago, and one never played
        saved(sql, "m40", 40);
        saved(sql, "m10", 10);
        saved(sql, "m0", 0);
        // -1 writes no auto_resume row, so this video has no last play at all.
        saved(sql, "never", -1);

        OfflineMediaSheet sheet = new OfflineMediaSheet();
        Bundle args = new Bundle();
        // m40, the oldest, is the one marked as playing, so the delete below must treat it
        // differently from m10.
        args.putString("current_playing_media_id", "m40");
        sheet.setArguments(args);
        sheet.show(activity.getSupportFragmentManager(), "offline");
        // Idling runs the sheet's posted work so its counts are filled in before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Only m40 is over a month; the week bucket holds m40 and m10, so the buckets overlap,
        // while the never-played video is counted only under all.
        assertEquals("1 Video", text(sheet, R.id.month_old_count_text));
        assertEquals("2 Videos", text(sheet, R.id.week_old_count_text));
        assertEquals("4 Videos", text(sheet, R.id.all_count_text));

        // the playing video (m40) is kept for the worker; m10 goes now
        sheet.requireView().findViewById(R.id.btn_delete_week_old).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both buckets and the total drop by m10 and m40 together, so the playing video leaves the
        // sheet's counts at once even though its row is still stored.
        assertEquals("0 Videos", text(sheet, R.id.week_old_count_text));
        assertEquals("2 Videos", text(sheet, R.id.all_count_text));
        assertTrue(db.getDownloads(new String[]{"m10"}, null).isEmpty());
        assertEquals(1, db.getDownloads(new String[]{"m40"}, null).size());

        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(activity);
        // The job tagged deletingSavedMedia_m40 is waiting on its initial delay; marking the delay
        // met runs it now.
        driver.setInitialDelayMet(WorkManager.getInstance(activity)
                .getWorkInfosByTag("deletingSavedMedia_m40").get(5, TimeUnit.SECONDS).get(0).getId());
        assertTrue(db.getDownloads(new String[]{"m40"}, null).isEmpty());
        // m0 and the never-played video remain.
        assertEquals(2, db.getDownloads(null, null).size());
    }

    /**
     * status 5 and a 1 MB size are stored as given; a daysAgo below 0 skips the play record.
     */
    private static void saved(SQLiteDatabase sql, String mediaId, int daysAgo) {
        ContentValues video = new ContentValues();
        video.put("mediaId", mediaId);
        video.put("status", 5);
        video.put("totalSize", 1024 * 1024);
        sql.insert("offline_vdos", null, video);
        if (daysAgo >= 0) {
            ContentValues played = new ContentValues();
            played.put("mediaId", mediaId);
            played.put("position", "0");
            // Local time in the pattern yyyy-MM-dd HH:mm:ss; the extra minute puts every age just
            // past a whole number of days, e.g. 10 days and one minute, so no video sits exactly
            // on a bucket edge and 0 days becomes one minute ago.
            played.put("last_played_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo) - 60_000)));
            sql.insert("auto_resume", null, played);
        }
    }

    private static String text(OfflineMediaSheet sheet, int id) {
        // Reads a count label from the sheet's own view, which exists only while the sheet is
        // shown.
        return ((TextView) sheet.requireView().findViewById(id)).getText().toString();
    }
}
