package app.download

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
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
import core.LicenseResult
import app.player2.Caption
import util.CommonUtils
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService
import drm.session.DownloadSessionManager
import e5.c_2
import e5.m_2
import e5.o_2
import e5.r_2
import e5.u_2
import e5.v_2
import h4.l0_2
import h4.w_2
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import k4.o0_2
import n4.p_2
import offline.DownloadStatus
import offline.SessionRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import player.support.PlayerUtils
import r4.p2_2
import service.DownloadServiceBase

/**
 * Tracks media that has been downloaded.
 */
open class DownloadTracker protected constructor(context: Context, private val dataSourceFactory: p_2.b_2, downloadManager: r_2) {
    /**
     * Listens for changes in the tracked downloads.
     */
    interface DownloadListener {
        fun onDownloadsListed(mediaIds: Set<String?>)
        fun onDownloadError(mediaId: String, downloadStatus: DownloadStatus)
        fun onDownloadChanged(downloadStatus: DownloadStatus, errorCode: Exception?)
        fun onDownloadRemoved(downloadStatus: DownloadStatus)
    }

    private var startImmediately = true
    private val appContext: Context
    private val listeners: CopyOnWriteArraySet<DownloadListener> = CopyOnWriteArraySet()
    private val downloads: ConcurrentHashMap<Uri, c_2> = ConcurrentHashMap()
    private val downloadIndex: o_2
    private val trackSelectionParams: j5.o_2.e_2
    private val handler: Handler
    private val analytics: DownloadSessionManager
    private var tracking = false
    private var pendingPrepare: PrepareCallback? = null

    var downloadServiceClass: Class<out DownloadServiceBase>? = null
        private set

    /**
     * With null or empty types the live map is returned itself, not a copy; otherwise a new map
     * holds downloads whose state matches any of the given types.
     */
    private fun filterByType(types: IntArray?): ConcurrentHashMap<Uri, c_2> {
        if (types != null && types.size > 0) {
            val temp = ConcurrentHashMap<Uri, c_2>()
            for (type in types) {
                for ((_, download) in downloads) {
                    val downloadStatus: DownloadStatus = DownloadStatus.fromDownloadTask(download)
                    if (downloadStatus.state == type) {
                        temp[download.a.y] = download
                    }
                }
            }
            return temp
        } else {
            return downloads
        }
    }

    private val downloadManagerListener: r_2.d_2 = object : r_2.d_2 {
        override fun e(downloadManager: r_2, download: c_2, errorCode: Exception?) {
            // Every change overwrites the entry keyed by the download's uri, keeping the map in
            // step with the manager.
            downloads[download.a.y] = download
            for (listener in listeners) {
                listener.onDownloadChanged(DownloadStatus.fromDownloadTask(download), errorCode)
            }
            analytics.onDownloadProgress(appContext, download, "downloadChanged", pendingPrepare?.downloadRequest)
        }

        override fun g(downloadManager: r_2, download: c_2) {
            downloads.remove(download.a.y)
            for (listener in listeners) {
                listener.onDownloadRemoved(DownloadStatus.fromDownloadTask(download))
            }
            analytics.onDownloadProgress(appContext, download, "downloadRemoved", null)
        }
    }

    private fun restartDownload(download: c_2, mediaId: String) {
        val manager = DownloadStore.createManagerFor(appContext, download.a)
        manager.d(downloadManagerListener)
        manager.v(mediaId)
    }

    private fun loadDownloadsFromIndex() {
        try {
            downloadIndex.d().use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download: c_2 = loadedDownloads.O()
                    downloads[download.a.y] = download
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Failed to refresh downloads", e)
        }
    }

    private fun startTracking() {
        tracking = true
        pollDownloadStatus()
    }

    private fun deleteDownloadFiles(mediaId: String) {
        for ((_, download) in downloads) {
            val a1 = download.a
            if (a1.c().a == mediaId) {
                try {
                    // The metadata bytes are the JSON written by buildMetadata; a malformed or
                    // missing posterPath is logged and caption deletion still runs.
                    val metaJson = JSONObject(String(a1.D, ag.e_2.c))
                    val poster = File(metaJson.getString("posterPath"))
                    if (poster.delete()) {
                        CommonUtils.logInfo(TAG, String.format("Poster for mediaId %s is deleted", mediaId))
                    }
                } catch (e: JSONException) {
                    CommonUtils.logError(TAG, Log.getStackTraceString(e))
                }

                for (captionPath in DownloadStore.getCaptionPaths(a1)) {
                    val caption = File(captionPath)
                    if (caption.delete()) {
                        CommonUtils.logInfo(TAG, String.format("Caption %s for mediaId %s is deleted", Uri.parse(captionPath).lastPathSegment, mediaId))
                    }
                }
                // Only the first download matching the media id has its files deleted.
                break
            }
        }
    }

    private fun stopTracking() {
        tracking = false
        // Removing all callbacks stops the next scheduled poll; a poll already running still
        // notifies listeners once.
        handler.removeCallbacksAndMessages(null)
    }

    private fun pollDownloadStatus() {
        for (download in k4.a_2.e(DownloadStore.getManager(appContext)).e()) {
            for (listener in listeners) {
                listener.onDownloadChanged(DownloadStatus.fromDownloadTask(download), null)
            }
        }
        if (tracking) {
            handler.removeCallbacksAndMessages(null)
            // Polling repeats every 1000 ms on the main looper while tracking is on; clearing
            // callbacks first keeps a single poll scheduled even when polling is restarted.
            handler.postDelayed({ pollDownloadStatus() }, 1000)
        }
    }

    /**
     * @param mediaId media id of video
     * @return the download stored for mediaId, or null
     */
    @Throws(m4.a_2::class)
    fun getDownload(mediaId: String): c_2? {
        return downloadIndex.h(mediaId)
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
        val temp = filterByType(types)
        val statuses: MutableList<DownloadStatus?> = ArrayList()
        val mediaIdsList: MutableSet<String?> = HashSet()
        for ((_, download) in temp) {
            val status: DownloadStatus = DownloadStatus.fromDownloadTask(download)
            // A null mediaIds array keeps every download; otherwise only ids present in the array
            // are kept.
            if (mediaIds != null && !mediaIds.contains(status.downloadItem.drm)) {
                continue
            }
            statuses.add(status)
            mediaIdsList.add(status.downloadItem.drm)
        }
        // Listeners are told the listed ids even when the result is empty.
        for (listener in listeners) {
            listener.onDownloadsListed(mediaIdsList)
        }
        return statuses
    }

    /**
     * Like [getDownloads], but keeps only the downloads whose saved offline flag equals [offline].
     */
    fun getDownloadsFiltered(mediaIds: Array<String>?, types: IntArray?, offline: Boolean): List<DownloadStatus?> {
        val temp = filterByType(types)
        val statuses: MutableList<DownloadStatus?> = ArrayList()
        val mediaIdsList: MutableSet<String?> = HashSet()
        for ((_, download) in temp) {
            val status: DownloadStatus = DownloadStatus.fromDownloadTask(download)
            // The offline check runs before the id filter, so a download must pass both to be
            // listed.
            if (status.savedOffline == offline) {
                if (mediaIds != null && !mediaIds.contains(status.downloadItem.drm)) {
                    continue
                }
                statuses.add(status)
                mediaIdsList.add(status.downloadItem.drm)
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
        // A null listener fails here with a NullPointerException; the first added listener starts
        // polling.
        listeners.add(listener!!)
        if (!tracking) {
            startTracking()
        }
    }

    /**
     * Prepares the download of the media item.
     */
    fun prepareDownload(mediaItem: w_2, renderersFactory: p2_2, downloadRequest: SessionRequest, startImmediately: Boolean) {
        this.startImmediately = startImmediately
        val download = downloads[mediaItem.b.a]
        // An existing download in any state other than 4 is removed first, so preparing again
        // replaces a partial or failed entry while a download in state 4 is kept.
        if (download != null && download.b != 4) {
            try {
                removeDownload(download.a.x)
            } catch (e: IOException) {
                CommonUtils.logError(TAG, Log.getStackTraceString(e))
            }
        }
        // Only one prepare is pending at a time; a new call replaces the previous callback, and
        // the change listener reports this callback's request for every download.
        pendingPrepare = PrepareCallback(m_2.p(appContext, mediaItem, renderersFactory, dataSourceFactory), downloadRequest)
    }

    /**
     * Removes a [DownloadListener] which was previously added for listening to changes in downloads.
     */
    fun removeListener(listener: DownloadListener?) {
        if (listener != null) {
            listeners.remove(listener)
        }
        // Polling stops once the last listener is removed, even if the given listener was null.
        if (tracking && listeners.isEmpty()) {
            stopTracking()
        }
    }

    /**
     * Deletes the poster and caption files of the download with the given media id and removes the download.
     */
    @Throws(m4.a_2::class)
    fun removeDownload(mediaId: String) {
        // Poster and caption files are deleted before the lookup, so they go even when no stored
        // download is found for the id.
        deleteDownloadFiles(mediaId)

        val download = getDownload(mediaId) ?: return
        val manager = DownloadStatus.fromDownloadTask(download)
        val manifestPath = manager.keySetId
        // A download whose keySetId path lies inside the download directory is removed directly
        // through the manager; any other download is handed to a fresh manager on the main thread.
        if (manifestPath != null && manifestPath.contains(DownloadStore.getDownloadDirectory(appContext).absolutePath)) {
            DownloadStore.getManager(appContext).v(mediaId)
            return
        }

        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post { restartDownload(download, mediaId) }
    }

    fun resumeDownload(mediaId: String?) {
        try {
            v_2.x(appContext, VdoDownloadService::class.java, mediaId, 0, PlayerUtils.isAppInForeground())
        } catch (e: Exception) {
            DbAdapter.getInstance(appContext).logCrash(e, null, true)
        }
    }

    fun pauseDownload(mediaId: String?) {
        try {
            v_2.x(appContext, VdoDownloadService::class.java, mediaId, 1, PlayerUtils.isAppInForeground())
        } catch (e: Exception) {
            DbAdapter.getInstance(appContext).logCrash(e, null, true)
        }
    }

    private inner class PrepareCallback(private val helper: m_2, val downloadRequest: SessionRequest) : m_2.c_2, PendingDownloads.Callback {
        private var downloadSpec: DlServiceSpec? = null
        private val trackSelector: PendingDownloads
        private var keyData: ByteArray? = null
        private var annotationCode: String? = null
        private var securityLevel: String? = null
        private var downloadTask: LicenseFetchTask? = null

        init {
            trackSelector = PendingDownloads()
            helper.G(this)
            trackSelector.addCallback(this)
        }

        @Throws(JSONException::class)
        private fun buildDrmSpec(downloadRequest: SessionRequest): DlServiceSpec {
            val response: DashOptResponse = downloadRequest.source.mediaSource as DashOptResponse
            val tracks = JSONObject()
            val tids = JSONArray()

            for (vtIndex in downloadRequest.source.trackIndices) {
                val track = response.tracks[vtIndex]
                // Only tracks of type 1 or 2 go into the spec's track id list; other types are
                // skipped.
                if (track.trackType == 1 || track.trackType == 2) {
                    tids.put(track.trackId)
                }
            }
            tracks.put("tids", tids)

            val userDataPath = downloadRequest.sessionId + File.separator + response.mediaId
            val postBody: String = response.requestBody
            val builder = DlServiceSpec.Builder(response.mediaId, userDataPath, "dash",  //format
                    response.manifestUrl, response.requestInfo, response.signedToken, postBody, tracks.toString())
            // The host name is stored at position 0 of the spec.
            builder.putPosition(0, response.hostName)
            return builder.build()
        }

        private fun buildDownloadRequest(helper: m_2, ident: String, metadataJson: JSONObject): u_2 {
            var downloadRequest = helper.s(ident, metadataJson.toString().toByteArray(ag.e_2.c))
            if (startImmediately) {
                // Key data is attached only for immediate downloads; a deferred request is built
                // without it.
                downloadRequest = downloadRequest.a(keyData)
            }
            return downloadRequest
        }

        private fun findDrmInfo(helper: m_2): h4.t_2? {
            for (i in 0 until helper.u()) {
                val mappedTrackInfo = helper.t(i)
                for (j in 0 until mappedTrackInfo.d()) {
                    val trackGroups = mappedTrackInfo.f(j)
                    for (k in 0 until trackGroups.a) {
                        val trackGroup = trackGroups.b(k)
                        for (l in 0 until trackGroup.a) {
                            val format = trackGroup.a(l)
                            // The first format found that carries DRM init data decides the DRM
                            // path for the whole item.
                            if (format.o != null) {
                                return format
                            }
                        }
                    }
                }
            }
            return null
        }

        private val downloadFolder: String
            get() {
                var directory = DownloadStore.getDownloadDirectory(appContext).toString()
                directory += File.separator + "exoplayer"
                return directory
            }

        private fun getCaptionPath(caption: Caption): String {
            var captionPath = DownloadStore.getDownloadDirectory(appContext).toString()
            captionPath += File.separator + "captions" + File.separator + Uri.parse(caption.url).lastPathSegment
            return captionPath
        }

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
                metaJson.put("title", request.source.mediaSource.drm.title)
                metaJson.put("displayTitle", request.licenseUrl)
                metaJson.put("description", request.source.mediaSource.drm.description)
                metaJson.put("displayDescription", request.customData)
                metaJson.put("posterPath", posterPathString)
                metaJson.put("dlspec", dlSpecJson)
                metaJson.put("localStorageFolder", localStorageFolder)
                // The stored flag is the inverse of the savedOffline argument; callers pass
                // startImmediately, so an immediate download stores false and a deferred one
                // stores true.
                metaJson.put("saved_offline", !savedOffline)
                metaJson.put("scrub_path", scrubPath)
                metaJson.put("captions", captionsJsonArray)
                metaJson.put("securityLevel", securityLevel)
                if (annotationCode != null) {
                    metaJson.put("annotationCode", annotationCode)
                }
            } catch (e: JSONException) {
                CommonUtils.logError(TAG, Log.getStackTraceString(e))
            }
            return metaJson
        }

        private fun notifyError(errorCode: Int, httpStatusCode: Int, errorString: String?) {
            var errorJSON: String? = null
            try {
                val jsonObject = JSONObject()
                if (!CommonUtils.isEmpty2(errorString)) {
                    jsonObject.put("message", errorString)
                }
                // Only positive status codes are recorded; -1 means none.
                if (httpStatusCode > 0) {
                    jsonObject.put("httpStatus", httpStatusCode)
                }
                // With neither message nor status the error JSON stays null rather than an empty
                // object.
                if (jsonObject.length() > 0) {
                    errorJSON = jsonObject.toString()
                }
            } catch (e: JSONException) {
                CommonUtils.logError(TAG, Log.getStackTraceString(e))
            }
            val mediaSource = downloadRequest.source.mediaSource
            val mediaId = mediaSource.mediaId
            // The error status also reports whether this media id is already downloaded.
            val status: DownloadStatus = DownloadStatus.forCompleted(mediaSource.drm, null, errorCode, errorJSON, System.currentTimeMillis(), -1L, 0L, 0, null, isDownloaded(mediaId))
            for (listener in listeners) {
                listener.onDownloadError(downloadRequest.source.mediaSource.mediaId, status)
            }
            analytics.onDownloadStatus(appContext, status, "downloadError", downloadSpec, downloadRequest, downloadFolder)
        }

        fun onLicenseFetched(helper: m_2, keyData: ByteArray?, annotationCode: String?, securityLevel: String?) {
            this.keyData = keyData
            this.annotationCode = annotationCode
            this.securityLevel = securityLevel
            try {
                startPeriodDownload(helper)
            } catch (e: JSONException) {
                CommonUtils.logError(TAG, Log.getStackTraceString(e))
            }
        }

        fun onLicenseError(e: DlException) {
            CommonUtils.logError(TAG, "Failed to fetch offline DRM license")
            notifyError(e.code, e.subCode, e.detail)
        }

        override fun b(helper: m_2) {
            val trackInfo = findDrmInfo(helper)
            if (trackInfo == null) {
                try {
                    startPeriodDownload(helper)
                } catch (e: JSONException) {
                    CommonUtils.logError(TAG, Log.getStackTraceString(e))
                }
            } else if (o0_2.a < 18) {
                Log.e(TAG, "Downloading DRM protected content is not supported on API versions below 18")
            } else if (!hasDrmScheme(trackInfo.o)) {
                Log.e(TAG, "Downloading content where DRM scheme data is not located in the manifest is not supported")
            } else {
                try {
                    // A JSON failure leaves downloadSpec null, which the factory below then
                    // reports as an invalid spec.
                    downloadSpec = buildDrmSpec(downloadRequest)
                } catch (e: JSONException) {
                    CommonUtils.logError(TAG, Log.getStackTraceString(e))
                }
                val request: DownloadRequest
                try {
                    request = DlRequestFactory(downloadSpec, downloadRequest.source.mediaSource.mediaId).build()
                } catch (e: Exception) {
                    // Only an invalid or missing spec is reported as an error
                    if (e !is JSONException && e !is NullPointerException) {
                        throw e
                    }
                    CommonUtils.logError(TAG, Log.getStackTraceString(e))
                    // Code 1005 with no HTTP status marks a spec that could not be built.
                    notifyError(1005, -1, "Invalid spec: " + e.javaClass.simpleName)
                    return
                }
                // Immediate downloads fetch the license in the background first; deferred ones
                // start straight away without key data.
                if (startImmediately) {
                    downloadTask = LicenseFetchTask(appContext, request, this, helper)
                    downloadTask!!.execute()
                } else {
                    try {
                        startPeriodDownload(helper)
                    } catch (e: JSONException) {
                        CommonUtils.logError(TAG, Log.getStackTraceString(e))
                    }
                }
            }
        }

        private fun getPosterPath(request: SessionRequest): String {
            val requestItem = request.source.mediaSource as DashOptResponse
            var posterPath = DownloadStore.getDownloadDirectory(appContext).toString()
            posterPath += File.separator + "posters" + File.separator + Uri.parse(requestItem.hostName).lastPathSegment
            return posterPath
        }

        private fun getScrubPath(scrubUrl: String): String {
            var scrubPath = DownloadStore.getDownloadDirectory(appContext).toString()
            scrubPath += File.separator + "scrubs" + File.separator + Uri.parse(scrubUrl).lastPathSegment
            return scrubPath
        }

        @Throws(JSONException::class)
        private fun startPeriodDownload(helper: m_2) {
            val request = downloadRequest
            val event = request.source.mediaSource
            val requestItem = event as DashOptResponse
            val posterPath = getPosterPath(request)
            val localFolder = downloadFolder
            val scrubUrl = requestItem.extra
            val scrubPath = if (scrubUrl != null && !scrubUrl.isEmpty()) getScrubPath(scrubUrl) else null
            val captionList: MutableList<Pair<String?, Caption?>> = ArrayList()
            for (caption in requestItem.videoTracks) {
                val captionPath = getCaptionPath(caption)
                captionList.add(Pair(captionPath, caption))
            }
            val metaJsonStr = buildMetadata(downloadRequest, posterPath, localFolder, captionList, startImmediately, scrubPath)
            // With no periods the whole stream is downloaded and track selection, poster and
            // caption queueing are skipped.
            if (helper.u() == 0) {
                CommonUtils.logInfo(TAG, "No periods found. Downloading entire stream.")
                startDownloadService(helper, event.mediaId, metaJsonStr)
                return

            }
            // Tracks must be selected before the service request is built so the request reflects
            // the selection.
            selectTracks(helper)
            startDownloadService(helper, event.mediaId, metaJsonStr)
            // The poster and captions are queued only after the main download has been started.
            trackSelector.enqueue(requestItem.hostName, posterPath, event.mediaId)

            for (captionPair in captionList) {
                trackSelector.enqueue(captionPair.second!!.url, captionPair.first, event.mediaId)
            }
        }

        private fun startDownloadService(helper: m_2, ident: String, metaJsonStr: JSONObject) {
            val downloadRequest = buildDownloadRequest(helper, ident, metaJsonStr)

            try {
                v_2.w(appContext, VdoDownloadService::class.java, downloadRequest, PlayerUtils.isAppInForeground())
                // The helper is released only after the service call returns; if the call throws,
                // the crash is logged and the helper is not released.
                helper.H()

            } catch (e: Exception) {
                DbAdapter.getInstance(appContext).logCrash(e, null, true)
            }
        }

        private fun selectTracks(helper: m_2) {
            // Selections for period 0 are cleared, so only the requested tracks are downloaded.
            helper.m(0)
            val mappedTrackInfo = helper.t(0)
            val parametersBuilder = trackSelectionParams.a()
            val trackIndexes = downloadRequest.source.trackIndices
            val manifestTracks = downloadRequest.source.mediaSource.tracks
            val requestedList = trackIndexes

            for (i in requestedList.indices) {
                val vt = manifestTracks.get(requestedList[i])
                val groupIdx = CommonUtils.getGroupIndex(vt.trackId)
                val rendererIdx = CommonUtils.getTrackIndex(vt.trackId)
                val trackIdx = CommonUtils.getSampleIndex(vt.trackId)

                // One bad index stops the whole loop and skips applying the override, leaving
                // period 0 without the requested tracks.
                if (groupIdx < 0 || rendererIdx < 0 || trackIdx < 0) {
                    CommonUtils.logError(TAG, String.format(Locale.US, "bad index + [%d, %d, %d]", groupIdx, rendererIdx, trackIdx))
                    return
                }

                val trackGroup = mappedTrackInfo.f(groupIdx).b(rendererIdx)
                // Only track types 1, 2 and 3 get an override; any other type maps to -1 and is
                // skipped.
                val trackType = when (vt.trackType) {
                    2 -> 2
                    1 -> 1
                    3 -> 3
                    else -> -1
                }

                if (trackType != -1) {
                    parametersBuilder.l0(l0_2(trackGroup, trackIdx))
                }
            }

            // The built parameters apply to period 0 only.
            helper.j(0, parametersBuilder.D())

        }

        private fun isDownloaded(mediaId: String): Boolean {
            val source = listOf(mediaId)
            // A download counts as done only when its saved offline flag is true.
            val temp = getDownloadsFiltered(source.toTypedArray(), null, true)
            return !temp.isEmpty()
        }

        override fun c(helper: m_2, e: IOException) {
            val errorString: String
            // Live content gets its own message; every failure is reported with code 1001 and no
            // HTTP status.
            errorString = if (e is m_2.f_2) {
                "Downloading live content unsupported"
            } else {
                "Failed to start download"
            }
            CommonUtils.logError(TAG, errorString)
            notifyError(1001, -1, errorString)
        }

        override fun onDownloadRemoved(mediaId: String) {
            var download: c_2? = null
            for ((_, value) in downloads) {
                if (value.a.c().a == mediaId) {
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
        private fun hasDrmScheme(drmInitData: h4.o_2?): Boolean {
            if (drmInitData == null) {
                return false
            }
            // True when any scheme entry reports data, as checked by c().
            for (i in 0 until drmInitData.A) {
                if (drmInitData.e(i).c()) {
                    return true
                }
            }
            return false
        }

    }

    private class LicenseFetchTask(mContext: Context?, private val request: DownloadRequest, private val callback: PrepareCallback, private val manager: m_2) : AsyncTask<Void?, Void?, Void?>() {
        /**
         * A weak reference keeps the background task from holding the context alive; the fetcher
         * may receive null.
         */
        private var contextWeakRef: WeakReference<Context?>?
        private var keyData: ByteArray? = null
        private var error: DlException? = null
        private var annotationCode: String? = null
        private var securityLevel: String? = null
        /**
         * The fetcher is expected to call back before fetch returns, because results are read in
         * onPostExecute; a later callback would be missed.
         */
        protected override fun doInBackground(vararg voids: Void?): Void? {
            val licenseFetcher = LicenseFetcher(contextWeakRef?.get(), request, object : LicenseFetcher.Callback {
                override fun onLicenseFetched(licenseResult: LicenseResult) {
                    keyData = licenseResult.keyData
                    annotationCode = licenseResult.annotationCode
                    securityLevel = licenseResult.securityLevel
                }

                override fun onLicenseError(e: DlException) {
                    error = e
                }
            })
            licenseFetcher.fetch()
            return null
        }

        override fun onPostExecute(v: Void?) {
            deliver()
        }

        private fun deliver() {
            // An error takes priority over key data; with neither, nothing is delivered and the
            // callback is never told.
            if (error != null) {
                callback.onLicenseError(error as DlException)
                // The context reference is cleared only on success or when neither result arrived,
                // not on error.
                return
            }
            if (keyData != null) {
                callback.onLicenseFetched(manager, keyData, annotationCode, securityLevel)
            }
            contextWeakRef = null
        }

        init {
            contextWeakRef = WeakReference(mContext)
        }
    }

    init {
        appContext = context.applicationContext
        handler = Handler(Looper.getMainLooper())
        analytics = DownloadSessionManager.getInstance()
        // The index comes from the manager, and the listener is registered before the index is
        // loaded so later changes are not lost.
        this.downloadIndex = downloadManager.f()
        trackSelectionParams = m_2.r(context)
        downloadManager.d(downloadManagerListener)
        // Stored downloads load off the main thread; until then the map may be empty or partly
        // filled.
        AsyncTask.execute(Runnable { loadDownloadsFromIndex() })
    }
}
