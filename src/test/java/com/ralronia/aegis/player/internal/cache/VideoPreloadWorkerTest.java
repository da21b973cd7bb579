/*
 * Runs VideoPreloadWorker through a WorkManager whose executor and task executor are synchronous,
 * so the state read right after schedule is already final. It then inspects the player's shared
 * media cache. The first test serves the off1 clip and expects the init segment and the first two
 * chunks of both streams to be cached. The second serves a manifest with none of its segments
 * beside it and expects no exception to go uncaught on any thread.
 */
package com.ralronia.aegis.player.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.datasource.cache.Cache;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import http.OkHttpProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import offline.OfflineMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import testutil.Loopers;

@RunWith(RobolectricTestRunner.class)
public class VideoPreloadWorkerTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void thePreloadCachesTheStartOfTheAudioAndTheVideoNearestAMegabit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OfflineMedia.serve();
        // WorkManager must be set up for tests before schedule looks it up; SynchronousExecutor
        // runs each task on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build());

        UUID work = VideoPreloadWorker.schedule(context, OfflineMedia.MANIFEST);
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(work).get().getState());

        Cache cache = OkHttpProvider.getInstance(context).getDataSourceFactory().getCache();
        Set<String> segments = new TreeSet<>();
        // The cache may still be filling after the work reports success, so the main looper is
        // idled until six distinct segment names are seen or the 10_000 limit passes.
        Loopers.idleMainUntil(() -> {
            for (String key : cache.getKeys()) {
                // the player's cache is the process's: other tests' media may be in it too
                if (key.contains("/media/off1/") && key.endsWith(".m4s") && cache.getCachedBytes(key, 0, Long.MAX_VALUE) > 0) {
                    // Only the file name is kept; for example, a key ending in
                    // /media/off1/chunk-stream1-00001.m4s adds chunk-stream1-00001.m4s, and the
                    // TreeSet drops repeats across polls.
                    segments.add(key.substring(key.lastIndexOf('/') + 1));
                }
            }
            return segments.size() == 6;
        }, 10_000);
        assertEquals(Set.of("init-stream1.m4s", "chunk-stream1-00001.m4s", "chunk-stream1-00002.m4s",
                "init-stream2.m4s", "chunk-stream2-00001.m4s", "chunk-stream2-00002.m4s"), segments);
    }

    @Test
    public void aSegmentTheServerLacksEndsThePreloadWithoutAnUncaughtError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The off1 manifest is copied into pre1 alone, so every segment it lists is missing on the
        // server.
        File media = new File(data.getRoot(), "media/pre1");
        assertTrue(media.mkdirs());
        Files.copy(new File(OfflineMedia.class.getResource("/offline/media/off1/manifest.mpd").toURI()).toPath(),
                new File(media, "manifest.mpd").toPath());
        StandInServer.start(data.getRoot());
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build());
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An error on any thread without its own handler lands in uncaught instead of ending the
        // run; the finally block puts the previous handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            VideoPreloadWorker.schedule(context, "https://dev.videohost.example/media/pre1/manifest.mpd");
            // Waiting stops early at the first uncaught error or Crash log entry, so a failure
            // shows as soon as it happens.
            Loopers.idleMainUntil(() -> !uncaught.isEmpty() || !ShadowLog.getLogsForTag("Crash").isEmpty(), 10_000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), uncaught);
    }
}
