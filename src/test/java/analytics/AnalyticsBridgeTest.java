/*
 * Checks that AnalyticsBridge passes each call to its client with the arguments unchanged. A
 * recording client stores every call in order, the test calls logEvent, setMeasurementEnabled and
 * setUserProperty once each, and then it compares the recorded calls by index.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.t2_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies a working android.os.Bundle, which the stubbed Android classes of a plain
 * JVM test do not provide.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgeTest {

    @Test
    public void callsReachTheMeasurementClientUnchanged() {
        List<List<Object>> calls = new ArrayList<>();
        t2_2 client = new t2_2() {
            @Override
            public void y(String origin, String name, Bundle params) {
                calls.add(Arrays.asList("event", origin, name, params));
            }

            @Override
            public void t(boolean enabled) {
                calls.add(Arrays.asList("enabled", enabled));
            }

            @Override
            public void s(String origin, String name, Object value, boolean setByApp) {
                calls.add(Arrays.asList("property", origin, name, value, setByApp));
            }
        };
        Bundle params = new Bundle();
        params.putString("video", "v1");
        AnalyticsBridge bridge = new AnalyticsBridge(client);

        bridge.logEvent("app", "play", params);
        bridge.setMeasurementEnabled(false);
        bridge.setUserProperty("app", "plan", 3);

        assertEquals(Arrays.asList("event", "app", "play", params), calls.get(0));
        // assertEquals alone would also pass for an equal copy, so this line shows the very same
        // Bundle instance reaches the client.
        assertSame(params, calls.get(0).get(3));
        assertEquals(Arrays.asList("enabled", false), calls.get(1));
        // The trailing true shows that setUserProperty reports setByApp as true, and the value 3
        // arrives unchanged.
        assertEquals(Arrays.asList("property", "app", "plan", 3, true), calls.get(2));
    }
}
