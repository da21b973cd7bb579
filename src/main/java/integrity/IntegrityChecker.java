package integrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches for USB debugging (adb) while content plays: checks when started and every few seconds
 * until cancelled, and reports a failure once.
 */
public final class IntegrityChecker {

    /** Told, on the main thread, that the device failed the check. */
    public interface Callback {
        void reportIntegrityFailure();
    }

    private static final long INTERVAL_MS = 5000;

    private final Context context;
    /**
     * Checks are posted to the main looper, so the callback runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // A missing setting reads as 0, which counts as not failed.
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0) {
                Callback failed = callback;
                // Cleared before the call and no further check is posted, so a failure is reported
                // at most once.
                callback = null;
                if (failed != null) {
                    failed.reportIntegrityFailure();
                }
                return;
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public IntegrityChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start(Callback callback) {
        this.callback = callback;
        // Drops a pending check, so calling start again never runs two check chains.
        handler.removeCallbacks(check);
        handler.post(check);
    }

    public void cancel() {
        callback = null;
        handler.removeCallbacks(check);
    }
}
