/*
 * Defines the aegis.db SQLite file at schema version 1. On first open of a missing file, onCreate
 * builds all seven tables in one pass. No column has a primary key. Only usage_log.hash and
 * sessions.mediaId are UNIQUE. onUpgrade has no steps.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's SQLite schema: every table DbAdapter reads and writes. REPLACE in DbAdapter works
 * through the UNIQUE keys of sessions and usage_log.
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        // SQLiteOpenHelper compares version 1 with the version stored in the file to choose
        // between onCreate and onUpgrade; the null factory means default cursors.
        super(context, "aegis.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // cancelled and deleted default to 0, so inserts may omit them.
        db.execSQL("CREATE TABLE vdo_queue (mediaId TEXT, timeAdded TEXT, dlspec TEXT,"
                + " cancelled INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE offline_vdos (mediaId TEXT, title TEXT, description TEXT,"
                + " durationMs INTEGER, filePath TEXT, posters TEXT, status INTEGER, reason INTEGER,"
                + " error TEXT, totalSize INTEGER, bytesDownloaded INTEGER, downloadPercent INTEGER,"
                + " lastModTime TEXT, cancelled INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, keyId TEXT,"
                + " manifest TEXT, dlIdentifiers TEXT, dlspec TEXT, extras TEXT)");
        db.execSQL("CREATE TABLE deletion_entry (mediaId TEXT, canDelete INTEGER)");
        db.execSQL("CREATE TABLE crash_log (stacktrace TEXT, timestamp TEXT, crash_data TEXT,"
                + " is_handled INTEGER, sdk_version TEXT)");
        // A REPLACE with an existing hash deletes the old row and inserts the new one, keeping one
        // count row per hash.
        db.execSQL("CREATE TABLE usage_log (method_name TEXT, class_name TEXT, hash INTEGER UNIQUE,"
                + " count INTEGER)");
        // UNIQUE mediaId means a REPLACE for the same media overwrites its sessionId rather than
        // adding a row.
        db.execSQL("CREATE TABLE sessions (mediaId TEXT UNIQUE, sessionId TEXT)");
        db.execSQL("CREATE TABLE auto_resume (mediaId TEXT, position TEXT, last_played_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
