package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the measurement service's client (Play services' analytics), which can't be had
 * here: it writes each event and user property it is given to the log while measurement is
 * enabled, and sends nothing anywhere.
 */
public class t2_2 {
    private static final String TAG = "Measurement";

    private boolean enabled = true;

    /** Logs an event. */
    public void y(String origin, String name, Bundle params) {
        if (enabled) {
            Log.i(TAG, "event " + origin + "/" + name + " " + params);
        }
    }

    /** Turns measurement on or off. */
    public void t(boolean enabled) {
        this.enabled = enabled;
    }

    /** Sets a user property. */
    public void s(String origin, String name, Object value, boolean setByApp) {
        if (enabled) {
            Log.i(TAG, "user property " + origin + "/" + name + "=" + value + (setByApp ? " (app)" : ""));
        }
    }
}
