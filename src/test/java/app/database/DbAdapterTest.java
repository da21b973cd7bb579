/*
 * Checks DbAdapter end to end under Robolectric by writing resume positions, session ids, usage
 * counters, crash logs and deletion flags through its public methods and reading each back. Each
 * test gets the singleton from its own application. The @After hook clears it so that the next
 * test builds a fresh adapter.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.logging.CrashLogEntry;
import app.logging.UsageLogEntry;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testutil.Loopers;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

    private final DbAdapter db = DbAdapter.getInstance(RuntimeEnvironment.getApplication());

    /** DbAdapter keeps the first caller's context, and each Robolectric test has its own data folder. */
    @After
    public void forgetTheStore() {
        ReflectionHelpers.setStaticField(DbAdapter.class, "instance", null);
    }

    @Test
    public void resumeRowsSessionsAndLogsAreWrittenAndReadBack() throws Exception {
        // The update replaces the saved value, so the read returns the second position, 43000.
        assertTrue(db.saveResumePosition("r1", "42000"));
        assertTrue(db.updateResumePosition("r1", "43000"));
        assertEquals("43000", db.getResumePosition("r1").first);

        assertTrue(db.saveSession("r1", "s1"));
        // A second save for the same id replaces the first, so the read returns s2 rather than s1.
        assertTrue(db.saveSession("r1", "s2"));
        assertEquals("s2", db.getSessionId("r1"));
        db.deleteSession("r1");
        assertNull(db.getSessionId("r1"));

        db.recordUsage("load", "r1.Loader");
        db.recordUsage("load", "r1.Loader");
        // Counts are summed over every entry for the class, so two calls give 2 whether the
        // adapter keeps one row with count 2 or two rows with count 1.
        int count = 0;
        for (UsageLogEntry entry : db.getUsageLogs()) {
            count += "r1.Loader".equals(entry.getClassName()) ? entry.getCount() : 0;
        }
        assertEquals(2, count);

        db.logCrash(new IllegalStateException("r1 failed"), "r1 data", true);
        AtomicReference<CrashLogEntry> crash = new AtomicReference<>();
        // Polls the main looper for up to 5 s instead of reading once, since the crash row may not
        // be readable right after logCrash returns.
        Loopers.idleMainUntil(() -> {
            for (CrashLogEntry entry : db.getCrashLogs()) {
                if ("r1 data".equals(entry.getCrashData())) {
                    crash.set(entry);
                }
            }
            return crash.get() != null;
        }, 5_000);
        assertTrue(crash.get().getStackTrace().contains("r1 failed"));
        assertTrue(crash.get().isHandled());
        assertEquals("1.26.3", crash.get().getSdkVersion());
    }

    @Test
    public void aDeletionEntryKeepsItsFlagUntilRemoved() {
        assertTrue(db.addDeletionEntry("d1", true));
        assertTrue(db.canDelete("d1"));
        assertTrue(db.setCanDelete("d1", false));
        assertFalse(db.canDelete("d1"));
        assertTrue(db.getDeletionEntries().contains("d1"));

        db.removeDeletionEntry("d1");
        assertFalse(db.getDeletionEntries().contains("d1"));
        // With the row removed there is nothing left to update, so setCanDelete reports false.
        assertFalse(db.setCanDelete("d1", true));
    }
}
