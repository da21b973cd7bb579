package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.offline.DownloadService;

import app.database.DbAdapter;

import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import offline.DownloadStatus;
import offline.MediaSource;
import offline.OfflineMedia;
import offline.SessionRequest;
import offline.SourceSelection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import testutil.Loopers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is "changed <state>" or "removed <mediaId>", so the tests wait on exact strings
     * such as "changed 4".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<DownloadStatus> errors = new CopyOnWriteArrayList<>();

    private final DownloadTracker.DownloadListener listener = new DownloadTracker.DownloadListener() {
        @Override
        public void onDownloadsListed(java.util.Set<String> mediaIds) {
        }

        @Override
        public void onDownloadError(String mediaId, DownloadStatus status) {
            errors.add(status);
        }

        @Override
        public void onDownloadChanged(DownloadStatus status, Exception error) {
            events.add("changed " + status.state);
        }

        @Override
        public void onDownloadRemoved(DownloadStatus status) {
            events.add("removed " + status.downloadItem.mediaId);
        }
    };

    /** Prepares the download of off1's larger video track and its audio, as the options dialog hands it on. */
    private DownloadTracker prepare(boolean startImmediately) throws Exception {
        MediaSource options = OfflineMedia.fetchOptions(context);
        DownloadTracker tracker = DownloadTrackerProvider.getTracker(context);
        tracker.addListener(listener);
        // SourceSelection pairs the fetched options with indices 1 and 2, and the built request is
        // what prepareDownload uses to pick the tracks.
        SessionRequest request = new SessionRequest.SessionRequestBuilder(new SourceSelection(options, new int[]{1, 2})).build();
        // The second test passes false, then waits for the tracker's queued service intent before
        // delivering it by hand.
        tracker.prepareDownload(MediaItem.fromUri(OfflineMedia.MANIFEST), DownloadUtil.createRenderersFactory(context),
                request, startImmediately);
        return tracker;
    }

    /** DbAdapter keeps the first caller's context, and each Robolectric test has its own data folder. */
    @After
    public void forgetTheStore() {
        ReflectionHelpers.setStaticField(DbAdapter.class, "instance", null);
    }

    @Test
    public void aStartedDownloadReportsItsOfflineLicenceRefused() throws Exception {
        StandInServer server = OfflineMedia.serve();
        int seen = server.requests().size();
        // Counts the Media3 helper threads already alive, so the later wait checks that this
        // download's helpers ended rather than expecting zero.
        long helpers = threads("ExoPlayer:OfflineLicenseHelper") + threads("ExoPlayer:DownloadHelper");
        DownloadTracker tracker = prepare(true);
        Loopers.idleMainUntil(() -> !errors.isEmpty(), 20_000);
        tracker.removeListener(listener);
        // the refused licence request's DRM session and the download's helper are released
        Loopers.idleMainUntil(() -> threads("ExoPlayer:OfflineLicenseHelper") + threads("ExoPlayer:DownloadHelper") == helpers, 5_000);

        DownloadStatus status = errors.get(0);
        assertEquals("off1", status.downloadItem.mediaId);
        assertEquals(6, status.state);
        // The status title serves as the failure message and is itself JSON, carrying the refused
        // licence call's HTTP status, 403.
        assertEquals(status.title, 2005, status.errorCode);
        assertEquals(403, new JSONObject(status.title).getInt("httpStatus"));
        // Only requests made after the baseline count are searched, so traffic from before this
        // test cannot satisfy the check.
        List<StandInServer.Request> requests = server.requests().subList(seen, server.requests().size());
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.path.startsWith("/license/wv/")));
        // the download's telemetry session reports the error
        long end = System.currentTimeMillis() + 10_000;
        while (server.requests().subList(seen, server.requests().size()).stream()
                .noneMatch(r -> r.path.startsWith("/api/session/") && r.body.contains("downloadError"))) {
            assertTrue("no downloadError report", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(20);
        }
    }

    private static long threads(String name) {
        // Counts live threads whose name matches exactly. Thread.getAllStackTraces covers every
        // live thread in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    /** Runs the intents the tracker sent to the download service, in order. */
    private List<Intent> deliverServiceIntents(ServiceController<VdoDownloadService> service) {
        List<Intent> intents = new ArrayList<>();
        // Drains the application's queue of started-service intents, running each with a start id
        // equal to its 1-based position, and stops when the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            intents.add(intent);
            service.withIntent(intent).startCommand(0, intents.size());
        }
        return intents;
    }

    @Test
    public void aSavedDownloadRunsInTheServiceCanBePausedResumedAndIsRemoved() throws Exception {
        OfflineMedia.serve();
        DownloadTracker tracker = prepare(false);
        // The started-service intent appearing is the sign that prepare(false) has handed the
        // download on.
        Loopers.idleMainUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10_000);
        tracker.pauseDownload(OfflineMedia.VIDEO_ID);
        ServiceController<VdoDownloadService> service = Robolectric.buildService(VdoDownloadService.class).create();
        List<Intent> intents = deliverServiceIntents(service);
        // Two intents arrive in order: the add from prepare, then the pause's intent carrying stop
        // reason 1.
        assertEquals(DownloadService.ACTION_ADD_DOWNLOAD, intents.get(0).getAction());
        assertEquals(1, intents.get(1).getIntExtra(DownloadService.KEY_STOP_REASON, 0));
        Loopers.idleMainUntil(() -> events.contains("changed 4"), 10_000);

        tracker.resumeDownload(OfflineMedia.VIDEO_ID);
        deliverServiceIntents(service);
        Loopers.idleMainUntil(() -> events.contains("changed 5"), 10_000);
        // the chosen tracks only: video representation 1 and the audio, init and two segments each
        DownloadStatus done = tracker.getDownloads(new String[]{OfflineMedia.VIDEO_ID}, new int[]{5}).get(0);
        assertEquals(OfflineMedia.size("init-stream1.m4s", "chunk-stream1-00001.m4s", "chunk-stream1-00002.m4s",
                "init-stream2.m4s", "chunk-stream2-00001.m4s", "chunk-stream2-00002.m4s"), done.bytesDownloaded);
        assertEquals(100, done.percent);
        List<String> posted = new ArrayList<>();
        // Robolectric's notification manager keeps every posted notification, and each is
        // flattened to "title: text" for matching.
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            posted.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(posted.toString(), posted.contains("Offline clip: Download completed"));

        // a stored download without a licence: the licence query fails, so it is not taken as expired
        assertFalse(done.isExpired(context));
        // The failed licence query goes to DbAdapter's crash log instead of being thrown, and the
        // test waits for that entry.
        Loopers.idleMainUntil(() -> DbAdapter.getInstance(context).getCrashLogs().stream()
                .anyMatch(c -> c.getStackTrace().contains("DownloadStatus.isExpired")), 5_000);

        // preparing the completed download again keeps it and its files
        prepare(false);
        // Waiting for the new service intent lets the tracker act on the second prepare before the
        // checks that nothing was removed.
        Loopers.idleMainUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10_000);
        assertFalse(events.contains("removed " + OfflineMedia.VIDEO_ID));
        assertEquals(3, tracker.getDownload(OfflineMedia.VIDEO_ID).state);

        tracker.removeDownload(OfflineMedia.VIDEO_ID);
        // Removal comes back through onDownloadRemoved as "removed <mediaId>".
        Loopers.idleMainUntil(() -> events.contains("removed " + OfflineMedia.VIDEO_ID), 10_000);
        tracker.removeListener(listener);
    }
}
