package com.ralronia.aegis.player.internal.cache;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.media3.datasource.cache.Cache;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import http.OkHttpProvider;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import offline.OfflineMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Loopers;

@RunWith(RobolectricTestRunner.class)
public class VideoPreloadWorkerTest {

    @Test
    public void thePreloadCachesTheStartOfTheAudioAndTheVideoNearestAMegabit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OfflineMedia.serve();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build());

        UUID work = VideoPreloadWorker.schedule(context, OfflineMedia.MANIFEST);
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(work).get().getState());

        Cache cache = OkHttpProvider.getInstance(context).getDataSourceFactory().getCache();
        Set<String> segments = new TreeSet<>();
        Loopers.idleMainUntil(() -> {
            for (String key : cache.getKeys()) {
                // the player's cache is the process's: other tests' media may be in it too
                if (key.contains("/media/off1/") && key.endsWith(".m4s") && cache.getCachedBytes(key, 0, Long.MAX_VALUE) > 0) {
                    segments.add(key.substring(key.lastIndexOf('/') + 1));
                }
            }
            return segments.size() == 6;
        }, 10_000);
        assertEquals(Set.of("init-stream1.m4s", "chunk-stream1-00001.m4s", "chunk-stream1-00002.m4s",
                "init-stream2.m4s", "chunk-stream2-00001.m4s", "chunk-stream2-00002.m4s"), segments);
    }
}
