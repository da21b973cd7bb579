/*
 * Downloads the first bytes of a DASH stream in the background so that later playback can start
 * from the cache. schedule enqueues a one-time WorkManager job carrying the manifest URL. doWork
 * loads and parses the manifest, picks one audio and one video track as stream keys, and then
 * calls preCacheVideo, which launches a coroutine that runs a DashDownloader through the shared
 * cache factory. Every worker instance shares the companion fields, so doWork has to set
 * streamKeys before preCacheVideo reads them.
 */
package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.OptIn
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.media3.common.MediaItem
import androidx.media3.common.StreamKey
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.offline.DashDownloader
import app.database.DashOptParser
import http.OkHttpProvider
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import preload.PreloadConfig
import kotlin.math.abs

class VideoPreloadWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    companion object {
        /**
         * Each worker's init overwrites this, so every download uses the factory from the most
         * recently built worker.
         */
        private lateinit var cacheDataSourceFactory: CacheDataSource.Factory
        private var cache: Cache? = null
        private var streamKeys: ArrayList<StreamKey> = ArrayList<StreamKey>()

        private var preloadConfig = PreloadConfig()

        /** Queues the preload of the start of a DASH stream into the player's cache. */
        @JvmStatic
        fun schedule(context: Context, manifestUrl: String): UUID {
            // The URL travels under the key manifest_url, which doWork reads back, and the
            // returned id lets callers observe or cancel the request through WorkManager.
            val request = OneTimeWorkRequest.Builder(VideoPreloadWorker::class.java)
                .setInputData(Data.Builder().putString("manifest_url", manifestUrl).build())
                .build()
            WorkManager.getInstance(context).enqueue(request)
            return request.id
        }
    }

    init {
        cacheDataSourceFactory = OkHttpProvider.getInstance(context).dataSourceFactory
    }

    private var job: Job? = null

    @OptIn(UnstableApi::class)
    private fun loadManifest(url: String): DashManifest {
        // The manifest comes through a plain HTTP data source, not through the cache factory that
        // the segment download uses.
        val factory: DataSource.Factory = DefaultHttpDataSource.Factory().setUserAgent("OpF")
        return DashUtil.loadManifest(factory.createDataSource(), Uri.parse(url))
    }

    @OptIn(UnstableApi::class)
    private fun preCacheVideo(manifestUrl: String?) {
        try {
            // Checks whether bytes 0 to preloadSize are already cached under the manifest URL as
            // key, and if so starts no download.
            val isDownloaded: Boolean = cache?.isCached(manifestUrl.toString(), 0L, preloadConfig.preloadSize) == true
            if (isDownloaded) return
            // The download runs in GlobalScope on the IO dispatcher, so it goes on after doWork
            // has returned success. The outer catch covers only the cache check and the launch.
            job = GlobalScope.launch(Dispatchers.IO) {
                val mediaItem = MediaItem.Builder()
                    .setStreamKeys(streamKeys)
                    .setUri(manifestUrl)
                    .build()
                val downloader = DashDownloader(mediaItem, cacheDataSourceFactory)
                // Cancels once preloadSize bytes arrive, so only a prefix of the stream gets
                // cached; download() then ends with InterruptedException. Any other failure, a
                // network error included, ends the preload here too, since nothing else catches it.
                try {
                    downloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                        if (bytesDownloaded >= preloadConfig.preloadSize) {
                            downloader.cancel()
                        }
                    }
                } catch (e: InterruptedException) {
                    Log.d("Preload", "stopped at the preload size")
                } catch (e: Exception) {
                    Log.d("Crash", e.toString())
                }
            }
        } catch (e: Exception) {
            Log.d("Crash", e.toString());
        }
    }

    @OptIn(UnstableApi::class)
    override fun doWork(): Result {
        return try {
            val url = inputData.getString("manifest_url")
            val mediaManifest = if (url != null) loadManifest(url) else null
            val parser = DashOptParser()
            val tracks = parser.parse(mediaManifest).tracks
            var audioTrack: StreamKey? = null
            var videoTrack: StreamKey? = null
            // A track is kept only if it lies strictly under 1000 kbps from the target. For
            // example, 1228800 bps gives 1200 kbps and a distance of 200, while a bitrate of 0
            // gives exactly 1000 and is skipped. On a tie the earlier track stays.
            var distance = 1000
            for (i in tracks.indices) {
                val track = tracks[i]
                val trackType = track.type
                if (trackType == 2) {
                    // keep the video track whose bitrate is nearest to 1000 kbps
                    val videoBitrateNow = abs(track.bitrate / 1024 - 1000)
                    if(videoBitrateNow < distance) {
                        videoTrack = StreamKey(0, tracks[i].groupIndex, tracks[i].trackIndex)
                        distance = videoBitrateNow
                    }
                } else if (trackType == 1) {
                    // Each type 1 track replaces the previous one, so the last one in the list
                    // wins.
                    audioTrack = StreamKey(0, tracks[i].groupIndex, tracks[i].trackIndex)
                }
            }

            // Both keys are needed, and if either is missing the list is left empty.
            streamKeys = if (videoTrack != null && audioTrack != null) arrayListOf<StreamKey>(audioTrack, videoTrack) else ArrayList();
            preCacheVideo(url)
            Result.success()
        } catch (e: Exception) {
            // Any error while loading or parsing the manifest fails the work, and it is not
            // retried.
            Result.failure()
        }
    }
}
