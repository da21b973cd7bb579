package testutil;

import org.robolectric.util.ReflectionHelpers;

import app.database.DbAdapter;
import app.download.DownloadTrackerProvider;
import app.download.DownloadUtil;
import offline.DownloadRepository;

/**
 * Forgets the library's process-wide stores: each Robolectric test has its own app and files, and
 * these keep the first ones they were given.
 */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() {
        // Fields are found by name at run time. A field renamed in the library makes this reset
        // fail when it runs, not when it compiles.
        ReflectionHelpers.setStaticField(DbAdapter.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadTrackerProvider.class, "tracker", null);
        for (String field : new String[] {"databaseProvider", "downloadCache", "downloadManager", "notificationHelper"}) {
            ReflectionHelpers.setStaticField(DownloadUtil.class, field, null);
        }
    }
}
