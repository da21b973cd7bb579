/*
 * Stores and reads app state in a local SQLite database through one shared instance, which
 * getInstance creates around a DbHelper built from the application context. Public methods cover
 * offline downloads (offline_vdos, plus the vdo_queue table of pending work), deletion flags,
 * playback resume positions, session ids, crash logs and per-method usage counters. Reads open a
 * cursor, map the first row or every row into app objects, and close the cursor in a finally
 * block. Writes go through the private insertRow, insertOrReplace, updateRow and deleteRows
 * helpers, which take the writable database and report success as a boolean or log the failure.
 * Several methods are synchronized on the instance, while others query without taking that lock.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import app.logging.CrashLogEntry;
import app.logging.UsageLogEntry;
import app.player2.MediaItem;
import app.storage.DbHelper;
import app.vdo.util.VdoUtils;

import offline.DownloadStatus;

import playback.meta.MetaParser;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton gateway to the app database; obtain it only through getInstance, since the constructor
 * is private.
 */
public class DbAdapter {

  /**
   * Owns the SQLite open helper; each method asks it for a readable or writable database at call
   * time instead of caching a handle in a field.
   */
  private final DbHelper dbHelper;
  /**
   * Set lazily by getInstance and reused for the rest of the process; it is guarded by the class
   * lock of that static synchronized method.
   */
  private static DbAdapter instance = null;
  /**
   * Instances come only from getInstance, which passes the application context so the helper does
   * not keep an activity alive.
   */
  private DbAdapter(Context context) {
    this.dbHelper = new DbHelper(context);
  }

  /**
   * Formats the current time in the default time zone with the pattern yyyy-MM-dd HH:mm:ss. This
   * is the format written to auto_resume.last_played_at and read back by parseTimeStamp, so the
   * two patterns must stay identical. A new formatter is built on each call because
   * SimpleDateFormat is not thread-safe.
   */
  private String getCurrentTimeStamp() {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    return dateFormat.format(new Date());
  }

  /**
   * Inverse of getCurrentTimeStamp using the same pattern; a stored string that does not match is
   * logged and yields null, so callers can receive a null Date for an existing row.
   */
  private Date parseTimeStamp(String time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    try {
      return format.parse(time);
    } catch (ParseException e) {
      VdoUtils.logError(DbAdapter.class.getSimpleName(), Log.getStackTraceString(e));
    }
    return null;
  }

  /**
   * Synchronized on the class so two threads calling at once cannot both see null and build two
   * adapters; once the instance exists, any later context passed in is ignored.
   */
  public static synchronized DbAdapter getInstance(Context context) {
    if (instance == null) {
      instance = new DbAdapter(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Immutable bundle of the arguments SQLiteDatabase.query takes for a single-column lookup,
   * consumed by queryValue.
   */
  private static final class QueryArgs {
    final String table;
    final String column;
    final String selection;
    final String[] selectionArgs;
    final String groupBy;
    final String having;
    final String orderBy;

    QueryArgs(String table, String column, String selection, String[] selectionArgs,
              String groupBy, String having, String orderBy) {
      this.table = table;
      this.column = column;
      this.selection = selection;
      this.selectionArgs = selectionArgs;
      this.groupBy = groupBy;
      this.having = having;
      this.orderBy = orderBy;
    }
  }

  // Reads a single column of the first matching row; only String, Integer and Long are supported
  private synchronized Object queryValue(QueryArgs args, Class expectedType) {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = { args.column };

    Cursor cursor = database.query(args.table, columns, args.selection, args.selectionArgs,
                                   args.groupBy, args.having, args.orderBy);

    try {
      // Only the first row is used. With no row, or with an expectedType other than String,
      // Integer or Long, control falls through to the null return after the cursor is closed.
      if (cursor.moveToFirst()) {
        if (expectedType == String.class) {
          int columnIndex = cursor.getColumnIndexOrThrow(args.column);
          return cursor.getString(columnIndex);
        }

        if (expectedType == Integer.class) {
          int columnIndex = cursor.getColumnIndexOrThrow(args.column);
          return cursor.getInt(columnIndex);
        }

        if (expectedType == Long.class) {
          int columnIndex = cursor.getColumnIndexOrThrow(args.column);
          return cursor.getLong(columnIndex);
        }
      }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Typed wrapper used by the single-column getters; the cast holds because queryValue returns
   * only a String or null when asked for String.class.
   */
  private String queryString(QueryArgs args) {
    return (String) queryValue(args, String.class);
  }

  /**
   * Linear scan that stops at the first equal element; an empty array always gives false.
   */
  private static boolean containsInt(int[] array, int value) {
    for (int elem : array) {
      if (elem == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Calls equals on each array element, so a null element in arr throws NullPointerException,
   * while a null targetValue simply never matches.
   */
  private static boolean containsString(String[] arr, String targetValue) {
    for (String s : arr) {
      if (s.equals(targetValue)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a new array with a's elements followed by b's; for example {"0","0"} and {"a","b"}
   * give {"0","0","a","b"}, the order getDownloads needs to line up with its placeholders.
   */
  private static String[] concatArrays(String[] a, String[] b) {
    int aLen = a.length;
    int bLen = b.length;
    String[] result = new String[aLen + bLen];
    System.arraycopy(a, 0, result, 0, aLen);
    System.arraycopy(b, 0, result, aLen, bLen);
    return result;
  }

  /**
   * Builds DownloadStatus objects for vdo_queue rows that are neither cancelled nor deleted.
   * Filtering by mediaIds happens in Java, not SQL, and a null or empty array keeps every row.
   * Title, description and duration come from the meta JSON inside each row's dlspec, and the file
   * path comes from its location entry. It reuses the database handle passed in by getDownloads.
   */
  private synchronized List<DownloadStatus> getQueuedEntries(String[] mediaIds, SQLiteDatabase database) {
    String[] columns = { "mediaId", "timeAdded", "dlspec" };
    String selection = "cancelled = ? AND deleted = ?";
    String[] selectionArgs = new String[] { String.valueOf(0), String.valueOf(0) };

    Cursor cursor = database.query("vdo_queue", columns, selection, selectionArgs, null, null, null);
    try {
      List<DownloadStatus> result = new ArrayList<>();
      if (cursor.moveToFirst()) {
        do {
          try {
            // A null array is normalised to an empty one, which the check below treats as "match
            // every row".
            if (mediaIds == null) {
              mediaIds = new String[]{};
            }
            String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
            // For example, mediaIds {"a"} keeps only the row for "a", while {} keeps every queued
            // row.
            boolean check = mediaIds.length == 0 || containsString(mediaIds, mediaId);
            if (check) {
              String dlspec = cursor.getString(cursor.getColumnIndexOrThrow("dlspec"));
              String timeAddedStr = cursor.getString(cursor.getColumnIndexOrThrow("timeAdded"));
              DlServiceSpec spec = DlServiceSpec.fromJson(dlspec);
              String filePath = spec.getValue(DlServiceSpec.KEY_LOC);
              String metaJson = spec.getValue(DlServiceSpec.KEY_META);

              MetaParser metaParser = new MetaParser(metaJson);
              String title = metaParser.getTitle();
              String description = metaParser.getDescription();
              long durationMillis = metaParser.getDurationMillis();

              // timeAdded is parsed as a plain number; a null or non-numeric value becomes 0.
              long timeAdded = parseLongOrZero(timeAddedStr);
              MediaItem mediaItem = new MediaItem(3, mediaId, title, description, durationMillis);
              result.add(DownloadStatus.forQueued(mediaItem, filePath, timeAdded, 0L, false));
            }
          } catch (JSONException e) {
            VdoUtils.logError(DbAdapter.class.getSimpleName(), Log.getStackTraceString(e));
          }
        } while (cursor.moveToNext());
      }
      return result;
    } finally {
      cursor.close();
    }
  }

  /**
   * Runs the delete on the writable database and discards the count of removed rows, so deleting
   * an absent mediaId is a silent no-op.
   */
  private synchronized void deleteRows(String tableName, String selection, String[] selectionArgs) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    database.delete(tableName, selection, selectionArgs);
  }

  public void removeDeletionEntry(String mediaId) {
    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    deleteRows("deletion_entry", selection, selectionArgs);
  }

  /**
   * Returns every crash_log row in cursor order. is_handled maps to true only when it equals 1, so
   * any other stored value reads as unhandled. Unlike the private helpers, this method is not
   * synchronized.
   */
  public List<CrashLogEntry> getCrashLogs() {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = {
      "stacktrace",
      "timestamp",
      "crash_data",
      "is_handled",
      "sdk_version",
    };
    Cursor cursor = database.query("crash_log", columns, null, null, null, null, null);
    try {
      List<CrashLogEntry> crashLogEntries = new ArrayList<>();
      while (cursor.moveToNext()) {
        String stackTrace = cursor.getString(cursor.getColumnIndexOrThrow("stacktrace"));
        String timeStamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
        String crashData = cursor.getString(cursor.getColumnIndexOrThrow("crash_data"));
        int isHandled = cursor.getInt(cursor.getColumnIndexOrThrow("is_handled"));
        String sdkVersion = cursor.getString(cursor.getColumnIndexOrThrow("sdk_version"));

        CrashLogEntry entry = new CrashLogEntry();
        entry.setStackTrace(stackTrace);
        entry.setTimestamp(timeStamp);
        entry.setCrashData(crashData);
        entry.setHandled(isHandled == 1);
        entry.setSdkVersion(sdkVersion);
        crashLogEntries.add(entry);
      }
      return crashLogEntries;
    } finally {
      cursor.close();
    }
  }

  /**
   * Drops the pending vdo_queue row, so getQueuedEntries no longer reports that mediaId.
   */
  public void removeQueueEntry(String mediaId) {
    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    deleteRows("vdo_queue", selection, selectionArgs);
  }

  /**
   * Rewrites position and sets last_played_at to the current local time for an existing
   * auto_resume row. It returns true only when exactly one row changed. No matching row, more than
   * one matching row, or an SQLiteException all give false. This method never inserts;
   * saveResumePosition is the one that adds a row.
   */
  public boolean updateResumePosition(String mediaId, String position) {
    ContentValues valuesToUpdate = new ContentValues();
    valuesToUpdate.put("position", position);
    valuesToUpdate.put("last_played_at", getCurrentTimeStamp());

    SQLiteDatabase database = dbHelper.getWritableDatabase();
    String whereClause = "mediaId = ?";
    String[] whereArgs = { mediaId };
    try {
      int rowsUpdated = database.update("auto_resume",
                                     valuesToUpdate,
                                     whereClause, whereArgs);
      return rowsUpdated == 1;
    } catch (SQLiteException ex) {
      VdoUtils.logError(DbAdapter.class.getSimpleName(), Log.getStackTraceString(ex));
      return false;
    }
  }

  public void deleteSession(String mediaId) {
    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    deleteRows("sessions", selection, selectionArgs);
  }

  /**
   * Removes every usage_log row in one statement; afterwards recordUsage starts each hash again
   * from a count of 1.
   */
  public void clearUsageLog() {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    database.execSQL("delete from usage_log");
  }

  /**
   * Returns immediately and leaves writeCrashLog to run on AsyncTask's background executor, so a
   * new record may not yet appear in getCrashLogs right after this call.
   */
  public void logCrash(Throwable crash, String crashData, boolean isHandled) {
    AsyncTask.execute(() -> {
      writeCrashLog(crash, crashData, isHandled);
    });
  }

  /**
   * Stores the throwable's full stack trace text together with the caller's crash data and a 1/0
   * handled flag. The timestamp uses a UTC pattern with a literal Z, unlike the local-time stamps
   * in auto_resume, and this class never parses it back. Insert failures are logged and never
   * rethrown, because this runs off the caller's thread.
   */
  private void writeCrashLog(Throwable crash, String crashData, boolean isHandled) {
    String stackTrace = Log.getStackTraceString(crash);
    // Every crash row records this fixed string in sdk_version.
    String sdkVersion = "1.26.3";
    int handled = isHandled ? 1 : 0;

    ContentValues values = new ContentValues();
    values.put("stacktrace", stackTrace);
    values.put("crash_data", crashData);
    values.put("is_handled", handled);
    values.put("sdk_version", sdkVersion);

    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    String timeStamp = df.format(new Date());
    values.put("timestamp", timeStamp);

    try {
      insertRow("crash_log", null, values);
    } catch (SQLiteException ex) {
      VdoUtils.logError(DbAdapter.class.getSimpleName(), Log.getStackTraceString(ex));
    }
  }

  /**
   * Increments a counter keyed by the hashCode of methodName concatenated with className. It first
   * reads the current count, which is 0 (and logged) when no row exists, then writes method_name,
   * class_name, hash and count + 1. For example, a stored count of 4 becomes 5. Because the hash
   * covers only the joined text, "ab" with "c" and "a" with "bc" share one key.
   */
  public boolean recordUsage(String methodName, String className) {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = {
      "hash",
      "count"
    };

    int hash = (methodName + className).hashCode();
    String selection = "hash = ?";
    String[] selectionArgs = { String.valueOf(hash)};

    int currentCount = 0;
    Cursor cursor = database.query("usage_log", columns, selection, selectionArgs, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        currentCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
      } else {
        VdoUtils.logError(DbAdapter.class.getSimpleName(), "no rows found");
      }
    } finally {
      cursor.close();
    }

    ContentValues values = new ContentValues();
    values.put("method_name", methodName);
    values.put("class_name", className);
    values.put("hash", hash);
    values.put("count", currentCount + 1);

    try {
      // Uses CONFLICT_REPLACE, so whether this overwrites the earlier row for the hash or adds
      // another depends on the usage_log schema's unique constraints.
      return insertOrReplace("usage_log", null, values);
    } catch (SQLiteException ex) {
      VdoUtils.logError(DbAdapter.class.getSimpleName(), Log.getStackTraceString(ex));
    }
    return false;
  }

  /**
   * Lists downloads that are not cancelled or deleted, optionally limited to mediaIds and to
   * statuses; a null or empty array means no limit. Queued entries from vdo_queue come first in
   * the list, followed by offline_vdos rows in cursor order. The mediaId filter runs in SQL, while
   * the status filter runs in Java for each row.
   */
  public synchronized List<DownloadStatus> getDownloads(String[] mediaIds, int[] statuses) {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = new String[] {
      "mediaId",
      "title",
      "description",
      "durationMs",
      "filePath",
      "posters",
      "status",
      "reason",
      "error",
      "totalSize",
      "bytesDownloaded",
      "downloadPercent",
      "lastModTime"
    };

    String selection = "cancelled = ? AND deleted = ?";
    String[] selectionArgs = new String[] { String.valueOf(0),
                                            String.valueOf(0)};
    // For example, ids a, b and c build "(?,?,?)" with selectionArgs "0","0","a","b","c"; the two
    // zeros must stay first to bind cancelled and deleted.
    if (mediaIds != null && mediaIds.length != 0) {
      StringBuilder builder = new StringBuilder();
      builder.append("(");
      builder.append("?");
      for (int i = 1; i < mediaIds.length; i++) {
        builder.append(",");
        builder.append("?");
      }
      builder.append(")");
      String inClause = builder.toString();
      selection = "cancelled = ? AND deleted = ? AND mediaId IN " + inClause;
      selectionArgs = concatArrays(selectionArgs, mediaIds);
    }

    Cursor cursor = database.query("offline_vdos", columns, selection, selectionArgs, null, null, null);
    try {
      List<DownloadStatus> result = new ArrayList<>();
      if (statuses == null) {
        statuses = new int[]{};
      }
      // queued entries carry status 2
      if (statuses.length == 0 || containsInt(statuses, 2)) {
        // Receives the original mediaIds so queued rows get the same id filter. This runs before
        // the cursor is checked, which is why the early return below still includes the queued
        // entries.
        result.addAll(getQueuedEntries(mediaIds, database));
      }
      if (!cursor.moveToFirst()) {
        return result;
      }
      do {
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        boolean statusMatch = statuses.length == 0 || containsInt(statuses, status);
        // Inside a do-while, continue jumps to the moveToNext condition, so a skipped row still
        // advances the cursor instead of repeating.
        if (!statusMatch) continue;
        String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        long duration = cursor.getLong(cursor.getColumnIndexOrThrow("durationMs"));
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
        int reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
        String errorMessage = cursor.getString(cursor.getColumnIndexOrThrow("error"));
        long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("totalSize"));
        long downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow("bytesDownloaded"));
        int downloadPercent = cursor.getInt(cursor.getColumnIndexOrThrow("downloadPercent"));
        String lastModTimeString = cursor.getString(cursor.getColumnIndexOrThrow("lastModTime"));
        // A null or non-numeric lastModTime becomes 0.
        long lastModifiedTime = parseLongOrZero(lastModTimeString);
        String postersJson = cursor.getString(cursor.getColumnIndexOrThrow("posters"));
        // The poster path is the download folder joined with the first key of the posters JSON, or
        // null when either value is empty or the JSON does not parse.
        String posterLocation = buildFirstKeyPath(filePath, postersJson);
        MediaItem mediaItem = new MediaItem(3, mediaId,
                                             title, description, duration);
        result.add(new DownloadStatus(mediaItem,
                                      filePath,
                                      status,
                                      reason,
                                      errorMessage,
                                      lastModifiedTime,
                                      totalBytes,
                                      downloadedBytes,
                                      downloadPercent,
                                      posterLocation,
                                      false,
                                      null,
                                      null)
        );

      } while (cursor.moveToNext());
      return result;
    } finally {
      cursor.close();
    }
  }

  /**
   * Deletes all crash_log rows; getCrashLogs then returns an empty list.
   */
  public void clearCrashLog() {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    database.execSQL("delete from crash_log");
  }

  /**
   * Removes the offline_vdos row outright, unlike markDeleted, which only sets its deleted flag so
   * that getDeletedMediaIds can still report the id.
   */
  public void removeOfflineVdo(String mediaId) {
    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    deleteRows("offline_vdos", selection, selectionArgs);
  }

  /**
   * Updates the rows whose mediaId equals id and returns true only when exactly one row changed.
   * If several rows match, all of them are updated but the result is false; zero matches also give
   * false.
   */
  private synchronized boolean updateRow(ContentValues values, String tableName, String id) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    String selection = "mediaId = ?";
    String[] selectionArgs = { id };
    int rowsUpdated = database.update(tableName, values, selection, selectionArgs);
    if (rowsUpdated == 1) {
      return true;
    }
    return false;
  }

  // Joins the parent path with the first key of the JSON object
  private static String buildFirstKeyPath(String parent, String child) {
    // For example, parent "dir" and child {"p.png":...} give "dir/p.png" with Android's "/"
    // separator; an empty value on either side returns null before any parsing.
    if (VdoUtils.isEmpty2(child) || VdoUtils.isEmpty2(parent)) {
      return null;
    }

    JSONObject json = null;
    try {
      json = new JSONObject(child);
    } catch (JSONException e) {
      VdoUtils.logError(DbAdapter.class.getSimpleName(), Log.getStackTraceString(e));
      return null;
    }

    // An object with no keys falls through to null; any keys after the first are ignored.
    Iterator<String> keys = json.keys();
    if (keys.hasNext()) {
      return parent + File.separator + keys.next();
    }
    return null;
  }

  /**
   * Inserts with CONFLICT_REPLACE, so a row that clashes on a unique or primary key replaces the
   * old one. A result of -1 is logged as a failure and returns false; otherwise the new row id is
   * logged at info level.
   */
  private synchronized boolean insertOrReplace(String tableName, String nullColumnHack, ContentValues values) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();

    long rowId = database.insertWithOnConflict(tableName, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
    if (rowId == -1) {
      VdoUtils.logError(DbAdapter.class.getSimpleName(), "not created");
      return false;
    }
    VdoUtils.logInfo(DbAdapter.class.getSimpleName(), rowId+"");
    return true;
  }

  /**
   * Plain insert: a constraint clash makes SQLiteDatabase.insert return -1 instead of throwing,
   * and that is reported here as false.
   */
  private synchronized boolean insertRow(String tableName, String nullColumnHack, ContentValues values) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();

    long rowId = database.insert(tableName, nullColumnHack, values);
    if (rowId == -1) {
      VdoUtils.logError(DbAdapter.class.getSimpleName(), "not created");
      return false;
    }
    VdoUtils.logInfo(DbAdapter.class.getSimpleName(), rowId+"");
    return true;
  }

  /**
   * For example, "1500" gives 1500, while null, "" or "12.5" give 0.
   */
  private static long parseLongOrZero(String longStr) {
    try {
      return Long.parseLong(longStr);
    } catch (NullPointerException | NumberFormatException ex) {
      return 0;
    }
  }

  /**
   * Returns true only when a deletion_entry exists for mediaId and its canDelete equals 1. A
   * missing entry is logged and reads as false, the same as a canDelete of 0.
   */
  public boolean canDelete(String mediaId) {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = {
        "mediaId",
        "canDelete",
    };

    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    Cursor cursor = database.query("deletion_entry", columns, selection, selectionArgs, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        int canDelete = cursor.getInt(cursor.getColumnIndexOrThrow("canDelete"));
        return canDelete == 1;
      } else {
        VdoUtils.logError(DbAdapter.class.getSimpleName(), "no rows found");
      }
    } finally {
      cursor.close();
    }
    return false;
  }

  /**
   * Stores or replaces the session id for mediaId through insertOrReplace; an SQLiteException is
   * logged and gives false.
   */
  public boolean saveSession(String mediaId, String sessionId) {
    ContentValues values = new ContentValues();
    values.put("mediaId", mediaId);
    values.put("sessionId", sessionId);

    try {
      return insertOrReplace("sessions", null, values);
    } catch (SQLiteException ex) {
      VdoUtils.logError(DbAdapter.class.getSimpleName(), Log.getStackTraceString(ex));
    }
    return false;
  }

  /**
   * Reads keyId from the first matching offline_vdos row; no row, or a value for which
   * VdoUtils.isEmpty2 holds, returns null.
   */
  public String getKeyId(String mediaId) {
    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    String keyId = queryString(new QueryArgs("offline_vdos",
                                             "keyId",
                                             selection, selectionArgs,
                                             null, null, null));
    if (VdoUtils.isEmpty2(keyId)) {
      return null;
    }
    return keyId;
  }

  /**
   * Collects the ids of offline_vdos rows with deleted = 1, the flag markDeleted sets; the set
   * collapses duplicate ids.
   */
  public synchronized HashSet<String> getDeletedMediaIds() {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = { "mediaId" };
    String selection = "deleted = ?";
    String[] selectionArgs = { String.valueOf(1) };

    Cursor cursor = database.query("offline_vdos", columns, selection, selectionArgs, null, null, null);
    try {
      HashSet<String> mediaIds = new HashSet<>();
      if (cursor.moveToFirst()) {
        do {
          String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
          mediaIds.add(mediaId);
        } while (cursor.moveToNext());
      }
      return mediaIds;
    } finally {
      cursor.close();
    }
  }

  /**
   * Returns every deletion_entry mediaId regardless of its canDelete flag; canDelete(mediaId) is
   * the way to check that flag for one id.
   */
  public List<String> getDeletionEntries() {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = { "mediaId", "canDelete" };
    Cursor cursor = database.query("deletion_entry", columns, null, null, null, null, null);
    try {
      List<String> mediaIds = new ArrayList<>();
      while (cursor.moveToNext()) {
        mediaIds.add(cursor.getString(cursor.getColumnIndexOrThrow("mediaId")));
      }
      return mediaIds;
    } finally {
      cursor.close();
    }
  }

  /**
   * Same lookup as getKeyId but for the download folder, which getOfflinePath also joins with the
   * manifest name.
   */
  public String getFilePath(String mediaId) {
    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    String fileLoc = queryString(new QueryArgs("offline_vdos",
                                              "filePath",
                                              selection, selectionArgs,
                                              null, null, null));
    if (VdoUtils.isEmpty2(fileLoc)) {
      return null;
    }
    return fileLoc;
  }

  /**
   * Unlike getKeyId and getFilePath, this returns the stored text without the emptiness check, so
   * callers may get an empty string as well as null.
   */
  public String getDlIdentifiers(String mediaId) {
    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    String dlIdentifiers = queryString(new QueryArgs("offline_vdos",
                                                     "dlIdentifiers",
                                                     selection, selectionArgs,
                                                     null, null, null));
    return dlIdentifiers;
  }

  /**
   * Plain insert, so a second entry for the same mediaId is either added or rejected depending on
   * the table's constraints; setCanDelete is the method that changes an existing entry.
   */
  public boolean addDeletionEntry(String mediaId, boolean canDelete) {
    ContentValues values = new ContentValues();
    values.put("mediaId", mediaId);
    values.put("canDelete", canDelete ? 1 : 0);

    boolean isInserted = insertRow("deletion_entry", null, values);
    if (!isInserted) {
      VdoUtils.logError(DbAdapter.class.getSimpleName(), "Failed to create deletion entry for media id : " + mediaId);
    }
    return isInserted;
  }

  /**
   * Builds one placeholder per id, for example "? ,? ,? " for three ids, and binds the ids as
   * text. Ids with no auto_resume row are absent from the map, and a row whose last_played_at
   * fails to parse maps to null.
   */
  public Map<String, Date> getLastPlayedTimes(String... mediaIds) {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    StringBuilder builder = new StringBuilder();
    String[] queryArgs = new String[mediaIds.length];
    for (int i = 0; i < mediaIds.length; i++) {
      builder.append("? ");
      if (i != mediaIds.length - 1) {
        builder.append(",");
      }
      // String.valueOf turns a null id into the literal text "null", so such an id matches only a
      // row stored under that text.
      queryArgs[i] = String.valueOf(mediaIds[i]);
    }

    String q = "select * from auto_resume where mediaId in (" + builder + ") ";
    Cursor cursor = database.rawQuery(q, queryArgs);
    try {
      Map<String, Date> ret = new HashMap<>();
      while (cursor.moveToNext()) {
        String lastPlayedAtStr = cursor.getString(cursor.getColumnIndexOrThrow("last_played_at"));
        String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
        Date lastPlayedAt = parseTimeStamp(lastPlayedAtStr);
        ret.put(mediaId, lastPlayedAt);
      }
      return ret;
    } finally {
      cursor.close();
    }
  }

  /**
   * Inserts a new auto_resume row stamped with the current local time. A clash or other SQLite
   * failure comes back as false, and updateResumePosition is the method that changes an existing
   * row.
   */
  public boolean saveResumePosition(String mediaId, String position) {
    ContentValues values = new ContentValues();
    values.put("mediaId", mediaId);
    values.put("position", position);
    values.put("last_played_at", getCurrentTimeStamp());

    try {
      return insertRow("auto_resume", null, values);
    } catch (SQLiteException ex) {
      VdoUtils.logError(DbAdapter.class.getSimpleName(), Log.getStackTraceString(ex));
    }
    return false;
  }

  /**
   * Soft delete: setting deleted = 1 makes getDownloads stop listing the row and makes
   * getDeletedMediaIds start reporting it.
   */
  public boolean markDeleted(String mediaId) {
    ContentValues values = new ContentValues();
    values.put("deleted", 1);
    return updateRow(values, "offline_vdos", mediaId);
  }

  /**
   * Changes the flag of an existing deletion_entry only; it returns false when no entry exists,
   * since it never creates one.
   */
  public boolean setCanDelete(String mediaId, boolean canDelete) {
    ContentValues values = new ContentValues();
    values.put("canDelete",
                canDelete ? 1 : 0);
    return updateRow(values, "deletion_entry", mediaId);
  }

  /**
   * Parses the row's dlspec and returns its dss.lic value. An absent or empty dlspec yields null,
   * while malformed JSON throws JSONException to the caller.
   */
  public String getLicense(String mediaId) throws JSONException {
    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    String dlspec = queryString(new QueryArgs("offline_vdos",
                                              "dlspec",
                                              selection, selectionArgs,
                                              null, null, null));
    if (VdoUtils.isEmpty2(dlspec)) {
      return null;
    }
    String lic = DlServiceSpec.fromJson(dlspec).getValue("dss.lic");
    return lic;
  }

  /**
   * Reads the meta entry directly from the dlspec JSON rather than through DlServiceSpec.
   * JSONObject.getString throws when the key is missing, so a dlspec without it surfaces as
   * JSONException.
   */
  public String getDashMeta(String mediaId) throws JSONException {
    String selection = "mediaId = ?";
    String[] selectionArgs = {mediaId};
    String dlspec = queryString(new QueryArgs("offline_vdos",
                                                "dlspec",
                                                selection, selectionArgs,
                                                null, null, null));
    if (dlspec == null || dlspec.isEmpty()) {
      return null;
    }
    JSONObject dlSpecJson = new JSONObject(dlspec);
    String dashMeta = dlSpecJson.getString(DlServiceSpec.KEY_META);
    return dashMeta;
  }

  /**
   * Joins the row's filePath and manifest; for example, "dir" and "m.mpd" give "dir/m.mpd". It
   * returns null when there is no row or either part is empty.
   */
  public synchronized String getOfflinePath(String mediaId) {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = {
            "mediaId",
            "filePath",
            "manifest",
    };

    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    Cursor cursor = database.query("offline_vdos", columns, selection, selectionArgs, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        String fileLocation = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
        String manifestFileName = cursor.getString(cursor.getColumnIndexOrThrow("manifest"));

        if (!VdoUtils.isEmpty2(fileLocation) && !VdoUtils.isEmpty2(manifestFileName)) {
          String fullPath = fileLocation + File.separator + manifestFileName;
          return fullPath;
        }
      } else {
        VdoUtils.logError(DbAdapter.class.getSimpleName(), "no rows");
      }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Returns the sessionId stored by saveSession, or null with a log line when no sessions row
   * exists for mediaId.
   */
  public String getSessionId(String mediaId) {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = {
      "mediaId",
      "sessionId"
    };

    String selection = "mediaId = ?";
    String selectionArgs[] = { mediaId };
    Cursor cursor = database.query("sessions", columns, selection, selectionArgs, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        String sessionId = cursor.getString(cursor.getColumnIndexOrThrow("sessionId"));
        return sessionId;
      } else {
        VdoUtils.logError(DbAdapter.class.getSimpleName(), "no rows found");
      }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Returns the stored position text together with its parsed last-played time. The Date is null
   * when the stamp fails to parse, and the whole result is null when no auto_resume row exists.
   */
  public Pair<String, Date> getResumePosition(String mediaId) {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = {
        "mediaId",
        "position",
        "last_played_at",
    };
    String selection = "mediaId = ?";
    String selectionArgs[] = { mediaId };
    Cursor cursor = database.query("auto_resume", columns, selection, selectionArgs, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        String columnPosition = cursor.getString(cursor.getColumnIndexOrThrow("position"));
        String lastPlayedAtString = cursor.getString(cursor.getColumnIndexOrThrow("last_played_at"));
        Date lastPlayedAt = parseTimeStamp(lastPlayedAtString);
        return new Pair<>(columnPosition, lastPlayedAt);
      } else {
        VdoUtils.logError(DbAdapter.class.getSimpleName(), "no rows found");
      }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * The has check makes a missing annotationCode return null instead of throwing; only malformed
   * extras JSON propagates JSONException.
   */
  public String getAnnotationCode(String mediaId) throws JSONException {
    String selection = "mediaId = ?";
    String[] selectionArgs = { mediaId };
    String extras = queryString(new QueryArgs("offline_vdos",
                                                "extras",
                                                selection, selectionArgs,
                                                null, null, null));
    if (VdoUtils.isEmpty2(extras)) {
      return null;
    }
    JSONObject extrasObj = new JSONObject(extras);
    String code;
    if (extrasObj.has("annotationCode")) {
      code = extrasObj.getString("annotationCode");
    } else {
      code = null;
    }
    return code;
  }

  /**
   * Returns one UsageLogEntry per usage_log row, each carrying the count accumulated by
   * recordUsage; clearUsageLog empties the table.
   */
  public List<UsageLogEntry> getUsageLogs() {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    String[] columns = {
        "method_name",
        "class_name",
        "count",
    };
    Cursor cursor = database.query("usage_log", columns, null, null, null, null, null);
    try {
      List<UsageLogEntry> usageLog = new ArrayList<>();
      while (cursor.moveToNext()) {
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
        String methodName = cursor.getString(cursor.getColumnIndexOrThrow("method_name"));
        String className = cursor.getString(cursor.getColumnIndexOrThrow("class_name"));

        UsageLogEntry entry = new UsageLogEntry();
        entry.setClassName(className);
        entry.setMethodName(methodName);
        entry.setCount(count);
        usageLog.add(entry);
      }
      return usageLog;
    } finally {
      cursor.close();
    }
  }

}
