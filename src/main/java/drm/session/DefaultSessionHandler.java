/*
 * Collects playback telemetry in memory and uploads it as batches of JSON Patch operations against
 * a server-side session report. The constructor sends the session info, and once a session id
 * comes back the report task runs on a private HandlerThread every five seconds, turning whatever
 * was recorded since the last run into one patch and then clearing it. Recording methods can be
 * called from any thread; they and the flush share the instance lock, and each checks the closed
 * flag before buffering. Scalar values are sent once per value, list entries are appended, and
 * coverage is sent in full once and then as per-slot replacements.
 */
package drm.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.vdo.util.VdoUtils;

class DefaultSessionHandler extends SessionHandler {

  /**
   * Created in start and set to null by close; it carries both the session request and the
   * periodic report uploads.
   */
  protected ReportUploader uploader;
  protected Handler handler;
  /**
   * Worker thread whose looper backs handler; report flushes and any posted work run on it.
   */
  private volatile HandlerThread handlerThread;
  /**
   * Set once by close; volatile so that recorders which check it outside the lock see the change.
   */
  private volatile boolean closed = false;

  /**
   * Zero means nothing to report, because buildPatch skips a zero duration; a real duration of 0
   * is therefore never sent.
   */
  private long licenseLoadDuration;
  private long metaLoadDuration;

  /**
   * Each pending value is reset to null by flush after it goes into a patch, so null means nothing
   * new to send.
   */
  private JSONObject widevineInfo;
  private String reportPath;

  private String tech;
  private String userId;
  private String[] tags;
  private JSONObject mediaInfo;
  private JSONObject error;
  private JSONObject resumeInfo;
  private String captionSearch;

  /**
   * Entries accumulated since the last flush; each becomes one append operation, and the lists are
   * cleared after every flush.
   */
  private final ArrayList<JSONObject> beats = new ArrayList<>();
  private final ArrayList<JSONObject> events = new ArrayList<>();
  private final ArrayList<JSONObject> traces = new ArrayList<>();

  /**
   * Slot-to-value pairs changed since the last flush, as returned by coverageTracker.cover; a slot
   * hit twice keeps only its latest value.
   */
  private final Map<Integer, Integer> coverage = new HashMap<>();
  private TrackPairProvider coverageTracker;
  /**
   * Once set, these stay true for the handler's lifetime, which switches coverage to per-slot
   * replaces and caption search from add to replace.
   */
  private boolean coverageSent = false;
  private boolean captionSearchSent = false;

  private final ArrayList<JSONObject> trackSupportResults = new ArrayList<>();

  /**
   * start is called from this constructor, so a subclass override of start runs before that
   * subclass's own fields are assigned.
   */
  DefaultSessionHandler(Context context, JSONObject commonInfo, String userAgent,
                        JSONObject vpsProxySelection,
                        String token, String authHeader)
      throws SessionInitException {
    super(context, commonInfo, userAgent, vpsProxySelection, token, authHeader);
    start();
  }

  /**
   * Each build helper wraps one value in a JSON Patch operation object made of op, path and value.
   */
  private static JSONObject buildResumed(JSONObject resumeInfo) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/resumed")
        .put("value", resumeInfo);
  }

  private static JSONObject buildCaptionSearchReplace(String captionSearch) throws JSONException {
    return new JSONObject()
        .put("op", "replace")
        .put("path", "/captionSearch")
        .put("value", captionSearch);
  }

  private static JSONObject buildCaptionSearchAdd(String captionSearch) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/captionSearch")
        .put("value", captionSearch);
  }

  private static JSONObject buildError(JSONObject error) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/error")
        .put("value", error);
  }

  private static JSONObject buildTech(String tech) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/tech")
        .put("value", tech);
  }

  /**
   * Replaces one element of the covered array that was already sent; for slot 3 and count 2 the
   * path is /coverage/coveredArray/3 and the value is 2.
   */
  private static JSONObject buildCoverageEntry(int slot, int count) throws JSONException {
    return new JSONObject()
        .put("op", "replace")
        .put("path", "/coverage/coveredArray/" + slot)
        .put("value", count);
  }

  /**
   * Copies the values into a JSONArray in order and adds the whole coverage object; length is
   * stored as given, whatever the array size.
   */
  private static JSONObject buildCoverage(int length, int[] values) throws JSONException {
    JSONArray cov = new JSONArray();
    for (int value : values) {
      cov.put(value);
    }
    JSONObject coverage = new JSONObject()
        .put("length", length)
        .put("coveredArray", cov);
    return new JSONObject()
        .put("op", "add")
        .put("path", "/coverage")
        .put("value", coverage);
  }

  private static JSONObject buildWidevine(JSONObject widevineInfo) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/device/cdm/widevine")
        .put("value", widevineInfo);
  }

  private static JSONObject buildMedia(JSONObject mediaInfo) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/media")
        .put("value", mediaInfo);
  }

  private static JSONObject buildUserId(String userId) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/userId")
        .put("value", userId);
  }

  private static JSONObject buildTags(String[] tags) throws JSONException {
    JSONArray tagsArray = new JSONArray();
    for (String tag : tags) {
      tagsArray.put(tag);
    }

    return new JSONObject()
        .put("op", "add")
        .put("path", "/tags")
        .put("value", tagsArray);
  }

  /**
   * The trailing /- appends to the end of the target array, so each event adds one element instead
   * of replacing the list; traces, beats and track support results work the same way.
   */
  private static JSONObject buildEvent(JSONObject event) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/events/-")
        .put("value", event);
  }

  private static JSONObject buildTrace(JSONObject trace) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/traces/-")
        .put("value", trace);
  }

  private static JSONObject buildBeat(JSONObject beat) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/beats/-")
        .put("value", beat);
  }

  private static JSONObject buildTrackSupport(JSONObject trackSupport) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/trackSupportResults/-")
        .put("value", trackSupport);
  }

  private static JSONObject buildLicenseLoadDuration(long licenseLoadDuration) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/licenseLoadDuration")
        .put("value", licenseLoadDuration);
  }

  private static JSONObject buildMetaLoadDuration(long metaLoadDuration) throws JSONException {
    return new JSONObject()
        .put("op", "add")
        .put("path", "/metaLoadDuration")
        .put("value", metaLoadDuration);
  }

  /**
   * Emits operations in a fixed order: scalars first, then appended lists, then coverage and
   * caption search. It returns null when there is nothing to send, so flush can skip the upload.
   * It also sets coverageSent and captionSearchSent, so it must run only from flush, where the
   * buffers are cleared right afterwards.
   */
  private String buildPatch() throws JSONException {
    JSONArray patch = new JSONArray();

    if (widevineInfo != null) {
      patch.put(buildWidevine(widevineInfo));
    }

    if (metaLoadDuration != 0) {
      patch.put(buildMetaLoadDuration(metaLoadDuration));
    }

    if (licenseLoadDuration != 0) {
      patch.put(buildLicenseLoadDuration(licenseLoadDuration));
    }

    if (mediaInfo != null) {
      patch.put(buildMedia(mediaInfo));
    }

    if (tech != null) {
      patch.put(buildTech(tech));
    }

    if (userId != null) {
      patch.put(buildUserId(userId));
    }

    if (tags != null) {
      patch.put(buildTags(tags));
    }

    if (error != null) {
      patch.put(buildError(error));
    }

    if (resumeInfo != null) {
      patch.put(buildResumed(resumeInfo));
    }

    if (!events.isEmpty()) {
      for (JSONObject event : events) {
        patch.put(buildEvent(event));
      }
    }

    if (!traces.isEmpty()) {
      for (JSONObject trace : traces) {
        patch.put(buildTrace(trace));
      }
    }

    if (!beats.isEmpty()) {
      for (JSONObject beat : beats) {
        patch.put(buildBeat(beat));
      }
    }

    if (!trackSupportResults.isEmpty()) {
      for (JSONObject trackSupport : trackSupportResults) {
        patch.put(buildTrackSupport(trackSupport));
      }
    }

    // Coverage is non-empty only after recordCoverage, which needs coverageTracker, so
    // coverageTracker is not null here.
    if (!coverage.isEmpty()) {
      /* the full coverage array goes out once, later only changed entries */
      if (!coverageSent) {
        // The length argument is fixed at 20; the array content comes from the tracker's current
        // state, not from the coverage map.
        patch.put(buildCoverage(20, coverageTracker.getCoveredArray()));
        coverageSent = true;
      }
      // Slots changed since the last flush are replaced one by one, including on the first flush
      // right after the full array.
      final Set<Map.Entry<Integer, Integer>> entries = coverage.entrySet();
      for (Map.Entry<Integer, Integer> entry : entries) {
        patch.put(buildCoverageEntry(entry.getKey(), entry.getValue()));
      }
    }

    if (captionSearch != null) {
      // The first value goes out as add; because captionSearchSent is never reset, every later
      // value replaces the same path.
      if (!captionSearchSent) {
        patch.put(buildCaptionSearchAdd(captionSearch));
        captionSearchSent = true;
      } else {
        patch.put(buildCaptionSearchReplace(captionSearch));
      }
    }

    if (patch.length() == 0) {
      return null;
    }

    return patch.toString();
  }

  /**
   * Called by reportTask and close, both holding the instance lock. When canReport returns false
   * it leaves before touching the buffers, so data keeps accumulating until reporting is allowed.
   */
  private void flush() {
    if (!canReport()) {
      return;
    }
    final String data;
    try {
      // Building and clearing happen under one lock, so a value recorded concurrently either lands
      // in this patch or stays for the next one.
      synchronized (DefaultSessionHandler.this) {
        /* do all the information building that we have to do */
        data = buildPatch();

        /* clear out the fields that were just put into the patch */
        widevineInfo = null;
        metaLoadDuration = 0;
        licenseLoadDuration = 0;
        tech = null;
        userId = null;
        tags = null;
        mediaInfo = null;
        error = null;
        resumeInfo = null;
        captionSearch = null;

        events.clear();
        traces.clear();
        beats.clear();
        trackSupportResults.clear();
        coverage.clear();
      }
    } catch (JSONException e) {
      // buildPatch throws before the clearing runs, so on a JSONException the buffered data is
      // kept for the next attempt.
      VdoUtils.logError("DefaultSH", Log.getStackTraceString(e));
      return;
    }

    if (data == null) {
      return;
    }

    // The buffers are already cleared at this point, so an upload that fails drops this batch; it
    // is not queued again.
    try {
      uploader.writeReport(reportPath, data);
    } catch (IOException e) {
      VdoUtils.logError("DefaultSH", Log.getStackTraceString(e));
    }
  }

  /**
   * Callback for the session request. With a null id reporting is never scheduled and recorded
   * data stays in memory; otherwise the id is stored, which also fixes reportPath, and the first
   * run of reportTask is posted.
   */
  private void onSessionIdObtained(String sessid) {
    if (sessid == null) {
      Log.e("DefaultSH", "sessid not obtained");
      return;
    }

    VdoUtils.logDebug("DefaultSH", "sessid obtained = " + sessid);
    synchronized (DefaultSessionHandler.this) {
      setSessionId(sessid);
      handler.post(reportTask);
    }
  }

  /**
   * Self-rescheduling flush: each run flushes, logs any exception so the loop survives it, and
   * posts itself again after 5000 ms unless close has set closed.
   */
  protected final Runnable reportTask = new Runnable() {
    @Override
    public void run() {
      try {
        synchronized (DefaultSessionHandler.this) {
          flush();
        }
      } catch (Exception e) {
        VdoUtils.logError("DefaultSH", Log.getStackTraceString(e));
      } finally {
        /* re-post only while the handler has not been closed */
        if (!closed) {
          handler.postDelayed(this, 5000L);
        }
      }
    }
  };

  /**
   * Must run before anything posts to handler; both start implementations call it first.
   */
  protected void startWorker() {
    handlerThread = new HandlerThread("DefaultSH");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  /**
   * Creates the uploader and sends sessionInfo as the session request; the id arrives later
   * through onSessionIdObtained. If creating the uploader or sending fails, the worker thread is
   * stopped before the error is rethrown as SessionInitException, so no thread is left running.
   */
  protected void start() throws SessionInitException {
    startWorker();

    try {
      uploader = new HttpReportUploader();
      VdoUtils.logDebug("DefaultSH", "sending " + sessionInfo.toString());
      post(sessionInfo.toString(), this::onSessionIdObtained);
    } catch (IOException e) {
      handlerThread.quit();
      throw new SessionInitException("Error creating default csh", e);
    }
  }

  protected void post(String data,
                      SessionFactory.ResponseCallback responseCallback) throws MalformedURLException {
    uploader.sendRequest(ServerConfig.getSessionUrl(), data, responseCallback);
  }

  /**
   * reportPath is the configured prefix followed by the id, and it is the path that flush uploads
   * to.
   */
  protected synchronized void setSessionId(String sessionId) {
    this.sessionId = sessionId;
    reportPath = ServerConfig.getReportPathPrefix() + this.sessionId;
  }

  /**
   * Repeated calls do nothing because of the closed flag. The periodic task is removed before the
   * final flush so it is not scheduled again; then the uploader is closed and the thread is told
   * to quit safely, which lets messages already due run but drops delayed ones. Any exception is
   * logged, and uploader is nulled in every case.
   */
  @Override
  public synchronized void close() {
    VdoUtils.logDebug("DefaultSH", "close");
    if (closed) {
      return;
    }
    closed = true;
    try {
      /* stop further callbacks and flush what is left */
      handler.removeCallbacks(reportTask);

      flush();

      uploader.close();
      handlerThread.quitSafely();
    } catch (Exception e) {
      VdoUtils.logError("DefaultSH", Log.getStackTraceString(e));
    } finally {
      uploader = null;
    }
  }

  /**
   * Ignored until setMediaInfo has created coverageTracker, because coverage needs the duration.
   */
  @Override
  public void recordCoverage(int position) {
    if (closed) {
      return;
    }

    if (coverageTracker == null) {
      return;
    }

    synchronized (DefaultSessionHandler.this) {
      // cover maps the position to a pair; the first element becomes the slot index in the replace
      // path and the second becomes its value.
      Pair<Integer, Integer> positionInfo = coverageTracker.cover(position);
      coverage.put(positionInfo.first, positionInfo.second);
    }
  }

  /**
   * A later call before the next flush overwrites the earlier duration.
   */
  @Override
  public void setLicenseLoadDuration(long duration) {
    if (closed) {
      return;
    }
    synchronized (DefaultSessionHandler.this) {
      this.licenseLoadDuration = duration;
    }
  }

  /**
   * Malformed jsonData is logged and dropped, so nothing is buffered for it.
   */
  @Override
  public void addBeat(String jsonData) {
    synchronized (DefaultSessionHandler.this) {
      if (closed) {
        return;
      }
      final JSONObject beat;
      try {
        beat = new JSONObject(jsonData);
        VdoUtils.logDebug("DefaultSH", "save beat: " + beat.toString());
      } catch (JSONException e) {
        VdoUtils.logError("DefaultSH", Log.getStackTraceString(e));
        return;
      }

      synchronized (DefaultSessionHandler.this) {
        beats.add(beat);
      }
    }
  }

  /**
   * The event carries the name, a time from currentTime and the payload string as given; the
   * payload is included only when it is not null.
   */
  @Override
  public void addEvent(String eventName, String payload) {
    synchronized (DefaultSessionHandler.this) {
      if (closed) {
        return;
      }
      final JSONObject event = new JSONObject();
      try {
        event.put("name", eventName);
        event.put("time", currentTime());
        if (payload != null) {
          event.put("payload", payload);
        }
      } catch (JSONException e) {
        VdoUtils.logError("DefaultSH", Log.getStackTraceString(e));
        return;
      }

      VdoUtils.logInfo("DefaultSH", "save event " + eventName);

      synchronized (DefaultSessionHandler.this) {
        this.events.add(event);
      }
    }
  }

  /**
   * A null tech array yields an empty tech list. Each call also replaces coverageTracker with one
   * built from the new duration, and recordCoverage stays inactive until the first call.
   */
  @Override
  public void setMediaInfo(String mediaId, String title,
                           int duration, String[] tech) {
    if (closed) {
      return;
    }
    final JSONArray techArray = new JSONArray();
    if (tech != null) {
      for (String str : tech) {
        techArray.put(str);
      }
    }

    final JSONObject media = new JSONObject();
    try {
      media.put("id", mediaId);
      media.put("title", title);
      media.put("duration", duration);
      media.put("tech", techArray);
    } catch (JSONException e) {
      VdoUtils.logError("DefaultSH", Log.getStackTraceString(e));
      return;
    }

    /* locking for mediaInfo field read/writes */
    synchronized (DefaultSessionHandler.this) {
      this.mediaInfo = media;
      /* setup tracking of coverage as well */
      /* created here because we need duration */
      coverageTracker = new TrackPairProvider(duration);
    }
  }

  /**
   * A null argument leaves the pending value untouched, so userId and tags can be updated
   * separately.
   */
  @Override
  public void setUserTags(String userId, String[] tags) {
    if (closed) {
      return;
    }

    synchronized (DefaultSessionHandler.this) {
      if (userId != null) {
        this.userId = userId;
      }

      if (tags != null) {
        this.tags = tags;
      }
    }
  }

  @Override
  public void setWidevineInfo(JSONObject info) {
    if (closed) {
      return;
    }
    synchronized (DefaultSessionHandler.this) {
      this.widevineInfo = info;
    }
  }

  /**
   * Records the failure twice: as an event named by errorMsg with the code as payload, and as the
   * single pending error. A later call before the next flush replaces the earlier error object but
   * adds another event.
   */
  @Override
  public void addErrorEvent(JSONObject errorObject, String errorMsg, String code) {
    if (closed) {
      return;
    }

    final JSONObject event = new JSONObject();
    try {
      event.put("name", errorMsg);
      event.put("time", currentTime());
      if (code != null) {
        event.put("payload", code);
      }
    } catch (JSONException e) {
      VdoUtils.logError("DefaultSH", Log.getStackTraceString(e));
      return;
    }

    synchronized (DefaultSessionHandler.this) {
      this.events.add(event);
      this.error = errorObject;
    }
  }

  @Override
  public void setMetaLoadDuration(long duration) {
    if (closed) {
      return;
    }
    synchronized (DefaultSessionHandler.this) {
      this.metaLoadDuration = duration;
    }
  }

  /**
   * Only the latest value before a flush is sent; buildPatch decides whether it goes out as add or
   * replace.
   */
  @Override
  public void setCaptionSearch(String captionSearch) {
    synchronized (DefaultSessionHandler.this) {
      if (closed) {
        return;
      }
      synchronized (DefaultSessionHandler.this) {
        this.captionSearch = captionSearch;
      }
    }
  }

  /**
   * The resume object pairs the type with the time of this call; a later call before the next
   * flush replaces it.
   */
  @Override
  public void setResumeType(String resumeType) {
    synchronized (DefaultSessionHandler.this) {
      if (closed) {
        return;
      }
      final JSONObject resumeInfo;
      try {
        resumeInfo = new JSONObject();
        resumeInfo.put("type", resumeType);
        resumeInfo.put("time", currentTime());
        VdoUtils.logDebug("DefaultSH", "Resume Type: " + resumeInfo);
      } catch (JSONException e) {
        VdoUtils.logError("DefaultSH", Log.getStackTraceString(e));
        return;
      }

      synchronized (DefaultSessionHandler.this) {
        this.resumeInfo = resumeInfo;
      }
    }
  }

  /**
   * currentTech is updated as well and, unlike tech, flush does not clear it.
   */
  @Override
  public void setTech(String tech) {
    if (closed) {
      return;
    }
    synchronized (DefaultSessionHandler.this) {
      this.tech = tech;
      this.currentTech = tech;
    }
  }

  /**
   * The parsed object gets a time field, which overwrites any time already present in jsonData;
   * malformed input is logged and dropped.
   */
  @Override
  public void addTrackSupport(String jsonData) {
    synchronized (DefaultSessionHandler.this) {
      if (closed) {
        return;
      }
      final JSONObject trackSupportResult;
      try {
        trackSupportResult = new JSONObject(jsonData);
        trackSupportResult.put("time", currentTime());
        VdoUtils.logDebug("DefaultSH", "save tracks: " + trackSupportResult.toString());
      } catch (JSONException e) {
        VdoUtils.logError("DefaultSH", Log.getStackTraceString(e));
        return;
      }

      synchronized (DefaultSessionHandler.this) {
        this.trackSupportResults.add(trackSupportResult);
      }
    }
  }
}
