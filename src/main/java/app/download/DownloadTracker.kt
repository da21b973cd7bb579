/*
 * Keeps an in-memory map of Media3 downloads keyed by request URI, filled from the download index
 * on a background thread at construction and then kept current by a DownloadManager listener, and
 * reports status to registered DownloadListener objects. While at least one listener is
 * registered, a main-thread handler polls the current downloads every second and re-sends their
 * status. prepareDownload creates a PrepareCallback that prepares a DownloadHelper; when
 * preparation ends it either starts the download at once or, for DRM content with scheme data,
 * builds a spec and may first fetch an offline license through LicenseFetchTask. Starting a
 * download builds JSON metadata, selects tracks, hands the request to the download service and
 * queues poster and caption files. Removal deletes poster and caption files first and then removes
 * the download from a manager.
 */
package app.download

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair
import app.database.DashOptResponse
import app.database.DbAdapter
import app.database.DlException
import app.database.DlRequestFactory
import app.database.DlServiceSpec
import app.database.DownloadRequest
import app.database.LicenseFetcher
import app.player2.Caption
import app.vdo.util.VdoUtils
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Util
import androidx.media3.database.DatabaseIOException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.google.common.base.Charsets
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService
import drm.session.DownloadSessionManager
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import offline.DownloadStatus
import offline.SessionRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Tracks media that has been downloaded.
 */
open class DownloadTracker protected constructor(context: Context, private val dataSourceFactory: HttpDataSource.Factory, downloadManager: DownloadManager) {
    /**
     * Listens for changes in the tracked downloads.
     */
    interface DownloadListener {
        /**
         * Called by getDownloads and getDownloadsFiltered with the media ids they returned, even
         * when the set is empty.
         */
        fun onDownloadsListed(mediaIds: Set<String?>)
        /**
         * Called from PrepareCallback.notifyError with the source URI as mediaId and a status
         * built by DownloadStatus.forCompleted that carries the error code and optional JSON
         * detail.
         */
        fun onDownloadError(mediaId: String, downloadStatus: DownloadStatus)
        /**
         * Receives the manager's exception on real state changes; polling and finished poster or
         * caption files pass null.
         */
        fun onDownloadChanged(downloadStatus: DownloadStatus, errorCode: Exception?)
        fun onDownloadRemoved(downloadStatus: DownloadStatus)
    }

    /**
     * Set by every prepareDownload call and read later by the pending PrepareCallback, so it
     * decides both whether a license is fetched and whether the key set id is attached to the
     * request.
     */
    private var startImmediately = true
    private val appContext: Context
    /**
     * Copy-on-write, so callbacks may add or remove listeners while the set is being iterated.
     */
    private val listeners: CopyOnWriteArraySet<DownloadListener> = CopyOnWriteArraySet()
    /**
     * Keyed by the request URI, not the media id; every lookup by media id has to scan the values.
     */
    private val downloads: ConcurrentHashMap<Uri, Download> = ConcurrentHashMap()
    private val downloadIndex: DownloadIndex
    /**
     * Default DownloadHelper parameters, used as the base that selectTracks adds overrides to.
     */
    private val trackSelectionParams: DefaultTrackSelector.Parameters
    /**
     * Bound to the main looper; stopTracking clears every callback on it, which ends the polling
     * loop.
     */
    private val handler: Handler
    private val analytics: DownloadSessionManager
    /**
     * True while the polling loop is meant to keep rescheduling itself; toggled by addListener and
     * removeListener.
     */
    private var tracking = false
    /**
     * Most recent preparation; its SessionRequest is passed to analytics with every change event
     * and is null before the first prepareDownload.
     */
    private var pendingPrepare: PrepareCallback? = null

    var downloadServiceClass: Class<out DownloadService>? = null
        private set

    /**
     * With null or empty types it returns the live map itself; otherwise it returns a new map of
     * downloads whose status state equals one of the types, so a repeated type only rewrites the
     * same key.
     */
    private fun filterByType(types: IntArray?): ConcurrentHashMap<Uri, Download> {
        if (types != null && types.size > 0) {
            val temp = ConcurrentHashMap<Uri, Download>()
            for (type in types) {
                for ((_, download) in downloads) {
                    val downloadStatus: DownloadStatus = DownloadStatus.fromDownloadTask(download)
                    if (downloadStatus.state == type) {
                        temp[download.request.uri] = download
                    }
                }
            }
            return temp
        } else {
            return downloads
        }
    }

    /**
     * Updates the map before notifying, so a listener that queries the tracker from its callback
     * already sees the new state.
     */
    private val downloadManagerListener: DownloadManager.Listener = object : DownloadManager.Listener {
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, errorCode: Exception?) {
            downloads[download.request.uri] = download
            for (listener in listeners) {
                listener.onDownloadChanged(DownloadStatus.fromDownloadTask(download), errorCode)
            }
            // pendingPrepare may still be null here, in which case analytics receives a null
            // request.
            analytics.onDownloadProgress(appContext, download, "downloadChanged", pendingPrepare?.downloadRequest)
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            // The entry is dropped before listeners run, so they no longer find it through
            // getDownloads.
            downloads.remove(download.request.uri)
            for (listener in listeners) {
                listener.onDownloadRemoved(DownloadStatus.fromDownloadTask(download))
            }
            analytics.onDownloadProgress(appContext, download, "downloadRemoved", null)
        }
    }

    /**
     * Builds a separate manager for this request through DownloadUtil and attaches the tracker's
     * listener before removing, so the removal still reaches listeners and the map.
     */
    private fun restartDownload(download: Download, mediaId: String) {
        val manager = DownloadUtil.createManagerFor(appContext, download.request)
        manager.addListener(downloadManagerListener)
        manager.removeDownload(mediaId)
    }

    /**
     * Runs on the AsyncTask executor from init; use closes the cursor, and an IOException leaves
     * in the map whatever was read so far.
     */
    private fun loadDownloadsFromIndex() {
        try {
            downloadIndex.getDownloads().use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download: Download = loadedDownloads.download
                    downloads[download.request.uri] = download
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Failed to refresh downloads", e)
        }
    }

    private fun startTracking() {
        tracking = true
        // The first poll runs synchronously on the calling thread before the handler takes over.
        pollDownloadStatus()
    }

    /**
     * Only the first download whose media item id matches is handled, because of the break below.
     * Its request data is parsed as JSON to find posterPath; a parse failure skips the poster but
     * caption files are still deleted. A failed delete is silent and only successes are logged.
     */
    private fun deleteDownloadFiles(mediaId: String) {
        for ((_, download) in downloads) {
            val request = download.request
            if (request.toMediaItem().mediaId == mediaId) {
                try {
                    val metaJson = JSONObject(String(request.data, Charsets.UTF_8))
                    val poster = File(metaJson.getString("posterPath"))
                    if (poster.delete()) {
                        VdoUtils.logInfo(TAG, String.format("Poster for mediaId %s is deleted", mediaId))
                    }
                } catch (e: JSONException) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e))
                }

                for (captionPath in DownloadUtil.getCaptionPaths(request)) {
                    val caption = File(captionPath)
                    if (caption.delete()) {
                        VdoUtils.logInfo(TAG, String.format("Caption %s for mediaId %s is deleted", Uri.parse(captionPath).lastPathSegment, mediaId))
                    }
                }
                break
            }
        }
    }

    private fun stopTracking() {
        tracking = false
        // Passing null removes every pending callback and message, so a poll that was already
        // posted never runs.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Reads the manager from DownloadUtil, which checkNotNull requires to be non-null. Clearing
     * callbacks before posting keeps at most one poll pending, so the status is re-sent about
     * every 1000 ms.
     */
    private fun pollDownloadStatus() {
        for (download in Assertions.checkNotNull(DownloadUtil.getDownloadManager(appContext)).currentDownloads) {
            for (listener in listeners) {
                listener.onDownloadChanged(DownloadStatus.fromDownloadTask(download), null)
            }
        }
        if (tracking) {
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ pollDownloadStatus() }, 1000)
        }
    }

    /**
     * @param mediaId media id of video
     * @return the download stored for mediaId, or null
     */
    @Throws(DatabaseIOException::class)
    fun getDownload(mediaId: String): Download? {
        // Reads the download index directly instead of the in-memory map, so it reflects stored
        // state even before loadDownloadsFromIndex finishes.
        return downloadIndex.getDownload(mediaId)
    }

    /**
     * Gets the [DownloadStatus] of downloads having one of the given states, optionally limited to the given
     * media ids, and passes the listed media ids to [DownloadListener.onDownloadsListed].
     *
     * @param mediaIds media ids to filter by, or null for all downloads
     * @param types    the download states to be filtered with, can be null(For any download)
     * @return the matching download statuses
     */
    fun getDownloads(mediaIds: Array<String>?, types: IntArray?): List<DownloadStatus?> {
        // A null mediaIds applies no id filter, while an empty array matches nothing; listeners
        // are told the listed ids in both cases.
        val temp = filterByType(types)
        val statuses: MutableList<DownloadStatus?> = ArrayList()
        val mediaIdsList: MutableSet<String?> = HashSet()
        for ((_, download) in temp) {
            val status: DownloadStatus = DownloadStatus.fromDownloadTask(download)
            if (mediaIds != null && !mediaIds.contains(status.downloadItem.mediaId)) {
                continue
            }
            statuses.add(status)
            mediaIdsList.add(status.downloadItem.mediaId)
        }
        for (listener in listeners) {
            listener.onDownloadsListed(mediaIdsList)
        }
        return statuses
    }

    /**
     * Like [getDownloads], but keeps only the downloads whose saved offline flag equals [offline].
     */
    fun getDownloadsFiltered(mediaIds: Array<String>?, types: IntArray?, offline: Boolean): List<DownloadStatus?> {
        // Checks the saved offline flag before the id filter; otherwise it works like getDownloads
        // and notifies listeners the same way.
        val temp = filterByType(types)
        val statuses: MutableList<DownloadStatus?> = ArrayList()
        val mediaIdsList: MutableSet<String?> = HashSet()
        for ((_, download) in temp) {
            val status: DownloadStatus = DownloadStatus.fromDownloadTask(download)
            if (status.savedOffline == offline) {
                if (mediaIds != null && !mediaIds.contains(status.downloadItem.mediaId)) {
                    continue
                }
                statuses.add(status)
                mediaIdsList.add(status.downloadItem.mediaId)
            }
        }
        for (listener in listeners) {
            listener.onDownloadsListed(mediaIdsList)
        }
        return statuses
    }

    /**
     * Adds a [DownloadListener] to listen for changes in the tracked downloads.
     */
    fun addListener(listener: DownloadListener?) {
        // A null listener throws here. Adding the first listener starts polling right away.
        listeners.add(listener!!)
        if (!tracking) {
            startTracking()
        }
    }

    /**
     * Prepares the download of the media item.
     */
    fun prepareDownload(mediaItem: MediaItem, renderersFactory: RenderersFactory, downloadRequest: SessionRequest, startImmediately: Boolean) {
        this.startImmediately = startImmediately
        // Looks up by the item's local configuration URI, which must be present or the !! throws.
        val download = downloads[mediaItem.localConfiguration!!.uri]
        // An existing download in any state other than completed is removed first, so preparing
        // again replaces a partial or failed entry while a completed download is kept.
        if (download != null && download.state != Download.STATE_COMPLETED) {
            try {
                // The request id passed on is also the key that getDownload uses to read the
                // index.
                removeDownload(download.request.id)
            } catch (e: IOException) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e))
            }
        }
        // Creating the callback starts helper preparation at once, and this assignment replaces
        // any earlier pending preparation.
        pendingPrepare = PrepareCallback(DownloadHelper.forMediaItem(appContext, mediaItem, renderersFactory, dataSourceFactory), downloadRequest)
    }

    /**
     * Removes a [DownloadListener] which was previously added for listening to changes in downloads.
     */
    fun removeListener(listener: DownloadListener?) {
        if (listener != null) {
            listeners.remove(listener)
        }
        // Polling stops once the last listener is gone.
        if (tracking && listeners.isEmpty()) {
            stopTracking()
        }
    }

    /**
     * Deletes the poster and caption files of the download with the given media id and removes the download.
     */
    @Throws(DatabaseIOException::class)
    fun removeDownload(mediaId: String) {
        // Files are deleted even when the index holds no download for this media id, in which case
        // the method returns right after.
        deleteDownloadFiles(mediaId)

        val download = getDownload(mediaId) ?: return
        val status = DownloadStatus.fromDownloadTask(download)
        // keySetId is treated as a path here: when it lies under the download directory, the
        // shared manager removes the download directly; otherwise removal goes through
        // restartDownload on the main thread.
        val manifestPath = status.keySetId
        if (manifestPath != null && manifestPath.contains(DownloadUtil.getDownloadDirectory(appContext).absolutePath)) {
            DownloadUtil.getDownloadManager(appContext).removeDownload(mediaId)
            return
        }

        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post { restartDownload(download, mediaId) }
    }

    fun resumeDownload(mediaId: String?) {
        try {
            // STOP_REASON_NONE clears the stop reason so the service may continue the download;
            // any exception is recorded through the crash log instead of being thrown.
            DownloadService.sendSetStopReason(appContext, VdoDownloadService::class.java, mediaId, Download.STOP_REASON_NONE, VdoDownloadService.isAppInForeground())
        } catch (e: Exception) {
            DbAdapter.getInstance(appContext).logCrash(e, null, true)
        }
    }

    fun pauseDownload(mediaId: String?) {
        try {
            // Any nonzero stop reason keeps the download manager from downloading this item until
            // it is cleared again by resumeDownload.
            DownloadService.sendSetStopReason(appContext, VdoDownloadService::class.java, mediaId, 1, VdoDownloadService.isAppInForeground())
        } catch (e: Exception) {
            DbAdapter.getInstance(appContext).logCrash(e, null, true)
        }
    }

    /**
     * Serves as the helper's prepare callback and as the PendingDownloads callback for poster and
     * caption files. In init, PendingDownloads must exist before helper.prepare(this), because the
     * prepare results later enqueue files into it. The license data and downloadSpec fields are
     * filled only on the DRM path.
     */
    private inner class PrepareCallback(private val helper: DownloadHelper, val downloadRequest: SessionRequest) : DownloadHelper.Callback, PendingDownloads.Callback {
        private var downloadSpec: DlServiceSpec? = null
        private val pendingDownloads: PendingDownloads
        private var keyData: ByteArray? = null
        private var annotationCode: String? = null
        private var securityLevel: String? = null
        private var licenseFetchTask: LicenseFetchTask? = null

        init {
            pendingDownloads = PendingDownloads()
            helper.prepare(this)
            pendingDownloads.addCallback(this)
        }

        @Throws(JSONException::class)
        private fun buildDrmSpec(downloadRequest: SessionRequest): DlServiceSpec {
            // The cast throws if the source is not a DashOptResponse, and the caller does not
            // catch that.
            val response: DashOptResponse = downloadRequest.source.source as DashOptResponse
            val tracks = JSONObject()
            val tids = JSONArray()

            // Collects the ids of the selected tracks whose type is 1 or 2 into "tids"; for
            // example, trackIndexes [0, 2] over types [1, 3, 2] yields the ids of tracks 0 and 2.
            for (vtIndex in downloadRequest.source.trackIndexes) {
                val track = response.tracks[vtIndex]
                if (track.type == 1 || track.type == 2) {
                    tids.put(track.id)
                }
            }
            tracks.put("tids", tids)

            // sessionId joined to the response URI with the platform file separator.
            val userDataPath = downloadRequest.sessionId + File.separator + response.uri
            val postBody: String = response.requestBody
            val builder = DlServiceSpec.Builder(response.uri, userDataPath, "dash",  //format
                    response.manifestUrl, response.requestInfo, response.signedToken, postBody, tracks.toString())
            // The poster URL is stored at position 0 of the spec.
            builder.putPosition(0, response.posterUrl)
            return builder.build()
        }

        /**
         * The metadata is stored as UTF-8 request data. The key set id is attached only when
         * startImmediately, and keyData may still be null when no license was fetched.
         */
        private fun buildDownloadRequest(helper: DownloadHelper, ident: String, metadataJson: JSONObject): androidx.media3.exoplayer.offline.DownloadRequest {
            var downloadRequest = helper.getDownloadRequest(ident, metadataJson.toString().toByteArray(Charsets.UTF_8))
            if (startImmediately) {
                downloadRequest = downloadRequest.copyWithKeySetId(keyData)
            }
            return downloadRequest
        }

        /**
         * Scans every period, renderer, group and format and returns the first format that carries
         * DRM init data; null means the download starts without a license.
         */
        private fun findDrmFormat(helper: DownloadHelper): Format? {
            for (i in 0 until helper.periodCount) {
                val mappedTrackInfo = helper.getMappedTrackInfo(i)
                for (j in 0 until mappedTrackInfo.rendererCount) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(j)
                    for (k in 0 until trackGroups.length) {
                        val trackGroup = trackGroups.get(k)
                        for (l in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(l)
                            if (format.drmInitData != null) {
                                return format
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * Recomputed on each access as the download directory plus "exoplayer".
         */
        private val downloadFolder: String
            get() {
                var directory = DownloadUtil.getDownloadDirectory(appContext).toString()
                directory += File.separator + "exoplayer"
                return directory
            }

        /**
         * The file name is the last path segment of the caption URL, placed under a captions
         * folder in the download directory.
         */
        private fun getCaptionPath(caption: Caption): String {
            var captionPath = DownloadUtil.getDownloadDirectory(appContext).toString()
            captionPath += File.separator + "captions" + File.separator + Uri.parse(caption.url).lastPathSegment
            return captionPath
        }

        /**
         * The result is stored as the request data, and deleteDownloadFiles later reads
         * "posterPath" back from it. A JSONException stops the remaining puts but still returns
         * the partly filled object. Since org.json removes a key when it is put with null, dlspec
         * and scrub_path are left out when they are null.
         */
        private fun buildMetadata(request: SessionRequest, posterPathString: String, localStorageFolder: String, captionList: List<Pair<String?, Caption?>>, savedOffline: Boolean, scrubPath: String?): JSONObject {
            val metaJson = JSONObject()
            val dlSpecJson = if (downloadSpec != null) downloadSpec!!.toJson() else null
            val captionsJsonArray = JSONArray()
            for (captionPair in captionList) {
                val captionJson = JSONObject()
                captionJson.put("caption_path", captionPair.first)
                captionJson.put("caption_info", Caption.toJson(captionPair.second!!))
                captionsJsonArray.put(captionJson)
            }

            try {
                metaJson.put("title", request.source.source.drm.title)
                metaJson.put("displayTitle", request.licenseUrl)
                metaJson.put("description", request.source.source.drm.description)
                metaJson.put("displayDescription", request.customData)
                metaJson.put("posterPath", posterPathString)
                metaJson.put("dlspec", dlSpecJson)
                metaJson.put("localStorageFolder", localStorageFolder)
                metaJson.put("saved_offline", !savedOffline)
                metaJson.put("scrub_path", scrubPath)
                metaJson.put("captions", captionsJsonArray)
                metaJson.put("securityLevel", securityLevel)
                if (annotationCode != null) {
                    metaJson.put("annotationCode", annotationCode)
                }
            } catch (e: JSONException) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e))
            }
            return metaJson
        }

        /**
         * message is added only for a non-empty string and httpStatus only for a positive code, so
         * onPrepareError's -1 leaves httpStatus out, and errorJSON stays null when neither is
         * present.
         */
        private fun notifyError(errorCode: Int, httpStatusCode: Int, errorString: String?) {
            var errorJSON: String? = null
            try {
                val jsonObject = JSONObject()
                if (!VdoUtils.isEmpty2(errorString)) {
                    jsonObject.put("message", errorString)
                }
                if (httpStatusCode > 0) {
                    jsonObject.put("httpStatus", httpStatusCode)
                }
                if (jsonObject.length() > 0) {
                    errorJSON = jsonObject.toString()
                }
            } catch (e: JSONException) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e))
            }
            val mediaSource = downloadRequest.source.source
            val mediaId = mediaSource.uri
            // isDownloaded tells the status whether an offline-saved download already exists for
            // this media id.
            val status: DownloadStatus = DownloadStatus.forCompleted(mediaSource.drm, null, errorCode, errorJSON, System.currentTimeMillis(), -1L, 0L, 0, null, isDownloaded(mediaId))
            for (listener in listeners) {
                listener.onDownloadError(downloadRequest.source.source.uri, status)
            }
            analytics.onDownloadStatus(appContext, status, "downloadError", downloadSpec, downloadRequest, downloadFolder)
        }

        /**
         * The stored values are read by buildMetadata and buildDownloadRequest during the
         * startPeriodDownload call below.
         */
        fun onLicenseFetched(helper: DownloadHelper, keyData: ByteArray?, annotationCode: String?, securityLevel: String?) {
            this.keyData = keyData
            this.annotationCode = annotationCode
            this.securityLevel = securityLevel
            try {
                startPeriodDownload(helper)
            } catch (e: JSONException) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e))
            }
        }

        /**
         * The helper is released before listeners hear of the error.
         */
        fun onLicenseError(e: DlException) {
            VdoUtils.logError(TAG, "Failed to fetch offline DRM license")
            helper.release()
            notifyError(e.code, e.subCode, e.detail)
        }

        /**
         * Without DRM data the download starts directly. Below API 18, or when no scheme entry has
         * data, it only logs and no download or error callback follows. Otherwise it builds a spec
         * and a request, then either fetches a license first or starts without key data, depending
         * on startImmediately.
         */
        override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
            val drmFormat = findDrmFormat(helper)
            if (drmFormat == null) {
                try {
                    startPeriodDownload(helper)
                } catch (e: JSONException) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e))
                }
            } else if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.e(TAG, "Downloading DRM protected content is not supported on API versions below 18")
            } else if (!hasDrmScheme(drmFormat.drmInitData)) {
                Log.e(TAG, "Downloading content where DRM scheme data is not located in the manifest is not supported")
            } else {
                try {
                    // If this throws, downloadSpec keeps its earlier value, normally null, and the
                    // factory call below then handles it.
                    downloadSpec = buildDrmSpec(downloadRequest)
                } catch (e: JSONException) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e))
                }
                val request: DownloadRequest
                try {
                    request = DlRequestFactory(downloadSpec, downloadRequest.source.source.uri).build()
                } catch (e: Exception) {
                    // Only an invalid or missing spec is reported as an error
                    if (e !is JSONException && e !is NullPointerException) {
                        // Any exception other than these two propagates out of onPrepared.
                        throw e
                    }
                    VdoUtils.logError(TAG, Log.getStackTraceString(e))
                    // Reported with code 1005 and the exception's simple class name as the
                    // message.
                    notifyError(1005, -1, "Invalid spec: " + e.javaClass.simpleName)
                    return
                }
                if (startImmediately) {
                    // The task runs the network calls in the background and calls back into this
                    // object on the main thread when it finishes.
                    licenseFetchTask = LicenseFetchTask(appContext, request, this, helper)
                    licenseFetchTask!!.execute()
                } else {
                    try {
                        startPeriodDownload(helper)
                    } catch (e: JSONException) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(e))
                    }
                }
            }
        }

        /**
         * The poster file sits under a posters folder and is named by the last path segment of
         * posterUrl.
         */
        private fun getPosterPath(request: SessionRequest): String {
            val requestItem = request.source.source as DashOptResponse
            var posterPath = DownloadUtil.getDownloadDirectory(appContext).toString()
            posterPath += File.separator + "posters" + File.separator + Uri.parse(requestItem.posterUrl).lastPathSegment
            return posterPath
        }

        /**
         * Like the poster path, but placed under a scrubs folder.
         */
        private fun getScrubPath(scrubUrl: String): String {
            var scrubPath = DownloadUtil.getDownloadDirectory(appContext).toString()
            scrubPath += File.separator + "scrubs" + File.separator + Uri.parse(scrubUrl).lastPathSegment
            return scrubPath
        }

        @Throws(JSONException::class)
        private fun startPeriodDownload(helper: DownloadHelper) {
            val request = downloadRequest
            val source = request.source.source
            val requestItem = source as DashOptResponse
            val posterPath = getPosterPath(request)
            val localFolder = downloadFolder
            val scrubUrl = requestItem.extra
            // A null or empty extra gives no scrub path, so the metadata leaves that key out.
            val scrubPath = if (scrubUrl != null && !scrubUrl.isEmpty()) getScrubPath(scrubUrl) else null
            val captionList: MutableList<Pair<String?, Caption?>> = ArrayList()
            for (caption in requestItem.captions) {
                val captionPath = getCaptionPath(caption)
                captionList.add(Pair(captionPath, caption))
            }
            val metaJsonStr = buildMetadata(downloadRequest, posterPath, localFolder, captionList, startImmediately, scrubPath)
            if (helper.periodCount == 0) {
                VdoUtils.logInfo(TAG, "No periods found. Downloading entire stream.")
                startDownloadService(helper, source.uri, metaJsonStr)
                return

            }
            selectTracks(helper)
            startDownloadService(helper, source.uri, metaJsonStr)
            pendingDownloads.enqueue(requestItem.posterUrl, posterPath, source.uri)

            for (captionPair in captionList) {
                pendingDownloads.enqueue(captionPair.second!!.url, captionPair.first, source.uri)
            }
        }

        private fun startDownloadService(helper: DownloadHelper, ident: String, metaJsonStr: JSONObject) {
            // The metadata is stored as the request data, which deleteDownloadFiles parses again
            // later.
            val downloadRequest = buildDownloadRequest(helper, ident, metaJsonStr)

            try {
                DownloadService.sendAddDownload(appContext, VdoDownloadService::class.java, downloadRequest, VdoDownloadService.isAppInForeground())
                // The helper is released once the service call returns; if the call throws, the
                // crash is logged and the helper is released there.
                helper.release()

            } catch (e: Exception) {
                DbAdapter.getInstance(appContext).logCrash(e, null, true)
                helper.release()
            }
        }

        /**
         * Only period 0 is handled, and its existing selections are cleared first. Each selected
         * manifest track id is decoded by VdoUtils into three indexes: the first picks the
         * renderer's track group array, the second the group within it and the third the track.
         * Any negative index logs and returns before addTrackSelection, leaving period 0 with its
         * cleared selection.
         */
        private fun selectTracks(helper: DownloadHelper) {
            helper.clearTrackSelections(0)
            val mappedTrackInfo = helper.getMappedTrackInfo(0)
            val parametersBuilder = trackSelectionParams.buildUpon()
            val trackIndexes = downloadRequest.source.trackIndexes
            val manifestTracks = downloadRequest.source.source.tracks

            for (i in trackIndexes.indices) {
                val vt = manifestTracks.get(trackIndexes[i])
                val groupIdx = VdoUtils.getGroupIndex(vt.id)
                val rendererIdx = VdoUtils.getTrackIndex(vt.id)
                val trackIdx = VdoUtils.getSampleIndex(vt.id)

                if (groupIdx < 0 || rendererIdx < 0 || trackIdx < 0) {
                    VdoUtils.logError(TAG, String.format(Locale.US, "bad index + [%d, %d, %d]", groupIdx, rendererIdx, trackIdx))
                    return
                }

                val trackGroup = mappedTrackInfo.getTrackGroups(groupIdx).get(rendererIdx)
                val trackType = when (vt.type) {
                    2 -> 2
                    1 -> 1
                    3 -> 3
                    else -> -1
                }

                // Only types 1, 2 and 3 get an override; tracks of any other type are skipped.
                if (trackType != -1) {
                    parametersBuilder.addOverride(TrackSelectionOverride(trackGroup, trackIdx))
                }
            }

            // All overrides collected in the loop are applied together in a single selection.
            helper.addTrackSelection(0, parametersBuilder.build())

        }

        /**
         * True when any tracked download in any state has this media id and a saved offline flag
         * of true.
         */
        private fun isDownloaded(mediaId: String): Boolean {
            val source = listOf(mediaId)
            val temp = getDownloadsFiltered(source.toTypedArray(), null, true)
            return !temp.isEmpty()
        }

        /**
         * Live content gets its own message; both cases release the helper and report code 1001
         * with no HTTP status.
         */
        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            val errorString: String
            errorString = if (e is DownloadHelper.LiveContentUnsupportedException) {
                "Downloading live content unsupported"
            } else {
                "Failed to start download"
            }
            VdoUtils.logError(TAG, errorString)
            helper.release()
            notifyError(1001, -1, errorString)
        }

        /**
         * Called when a queued poster or caption file finishes. It re-sends the status of the
         * first tracked download with this media id, and does nothing when none is found.
         */
        override fun onFileDownloaded(mediaId: String) {
            var download: Download? = null
            for ((_, value) in downloads) {
                if (value.request.toMediaItem().mediaId == mediaId) {
                    download = value
                    break
                }
            }
            if (download != null) {
                for (listener in listeners) {
                    listener.onDownloadChanged(DownloadStatus.fromDownloadTask(download), null)
                }
                analytics.onDownloadProgress(appContext, download, "downloadChanged", null)
            }
        }
    }

    companion object {
        private const val TAG = "DownloadTracker"
        /**
         * Null init data counts as having no usable scheme.
         */
        private fun hasDrmScheme(drmInitData: DrmInitData?): Boolean {
            if (drmInitData == null) {
                return false
            }
            // True when any scheme entry reports data, as checked by hasData().
            for (i in 0 until drmInitData.schemeDataCount) {
                if (drmInitData.get(i).hasData()) {
                    return true
                }
            }
            return false
        }

    }

    /**
     * Holds the context weakly, so the calls below may receive null once the context has been
     * collected. Only DlException is caught; it is kept and delivered as an error on the main
     * thread. When there is no error and no key data, no callback runs.
     */
    private class LicenseFetchTask(context: Context?, private val request: DownloadRequest, private val callback: PrepareCallback, private val helper: DownloadHelper) : AsyncTask<Void?, Void?, Void?>() {
        private var contextWeakRef: WeakReference<Context?>?
        private var keyData: ByteArray? = null
        private var error: DlException? = null
        private var annotationCode: String? = null
        private var securityLevel: String? = null
        protected override fun doInBackground(vararg voids: Void?): Void? {
            try {
                // The token must be fetched first because downloadLicense requires it.
                val token = LicenseFetcher.fetchToken(contextWeakRef?.get(), request)
                val licenseResult = LicenseFetcher.downloadLicense(contextWeakRef?.get(), request, token)
                keyData = licenseResult.keyData
                annotationCode = licenseResult.annotationCode
                securityLevel = licenseResult.securityLevel
            } catch (e: DlException) {
                error = e
            }
            return null
        }

        override fun onPostExecute(v: Void?) {
            deliver()
        }

        private fun deliver() {
            // An error takes precedence over any partial license values.
            if (error != null) {
                callback.onLicenseError(error as DlException)
                return
            }
            if (keyData != null) {
                callback.onLicenseFetched(helper, keyData, annotationCode, securityLevel)
            }
            contextWeakRef = null
        }

        init {
            contextWeakRef = WeakReference(context)
        }
    }

    init {
        // Only the application context is kept, so the tracker does not hold on to an activity.
        appContext = context.applicationContext
        handler = Handler(Looper.getMainLooper())
        analytics = DownloadSessionManager.getInstance()
        // The index comes from the manager passed in, while polling and direct removal use
        // DownloadUtil's manager.
        this.downloadIndex = downloadManager.downloadIndex
        trackSelectionParams = DownloadHelper.getDefaultTrackSelectorParameters(context)
        downloadManager.addListener(downloadManagerListener)
        // Loading runs in the background, so the map may still be empty for calls made just after
        // construction.
        AsyncTask.execute(Runnable { loadDownloadsFromIndex() })
    }
}
