/*
 * Forwards each of its three calls, with its arguments unchanged, to one delegate object given at
 * construction, adding no logic of its own.
 */
package analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.t2_2;

public class AnalyticsBridge {
    private final t2_2 delegate;

    public AnalyticsBridge(t2_2 delegate) {
        this.delegate = delegate;
    }

    public void logEvent(String origin, String name, Bundle params) {
        this.delegate.y(origin, name, params);
    }

    public final void setMeasurementEnabled(boolean enabled) {
        this.delegate.t(enabled);
    }

    public void setUserProperty(String origin, String name, Object value) {
        // Passes true as an extra fourth argument on every call.
        this.delegate.s(origin, name, value, true);
    }
}
