/*
 * Measures the surface host and the two ratio-keeping layouts with fixed or capped specs and
 * checks the sizes each reports, and checks that the auto-size layout can be created by a
 * LayoutInflater from its class name alone.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The surface host and the two ratio-keeping layouts measure as their modes say. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An EXACTLY spec imposes the size, so any other measured size comes from the layout's own
     * ratio rule.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void measureToTheRatio() {
        SurfaceContainer container = new SurfaceContainer(context, null);
        // The container is expected to hold its SurfaceView as child 0 and give it the full 320 by
        // 180.
        container.measure(exactly(320), exactly(180));
        SurfaceView surface = container.surfaceView;
        assertSame(surface, container.getChildAt(0));
        assertEquals(320, surface.getMeasuredWidth());
        assertEquals(180, surface.getMeasuredHeight());

        AspectRatioFrameLayout layout = new AspectRatioFrameLayout(context);
        layout.setAspectRatio(16f / 9);
        layout.measure(exactly(1000), exactly(1000));
        // 1000 ÷ 16/9 = 562.5, and the expected 562 shows the fraction is dropped.
        assertEquals(562, layout.getMeasuredHeight()); // fit: the height shrinks
        layout.setResizeMode(2);
        layout.measure(exactly(1000), exactly(1000));
        // 1000 × 16/9 = 1777.8, again cut to 1777, so the width may exceed the exact spec of 1000.
        assertEquals(1777, layout.getMeasuredWidth()); // fixed height: the width follows
        layout.setResizeMode(3);
        layout.measure(exactly(1000), exactly(1000));
        assertEquals(1000, layout.getMeasuredHeight()); // fill

        AutoSizeFrameLayout auto = new AutoSizeFrameLayout(context, null, 0);
        auto.setAspectRatio(2f);
        // Width exact at 600 and height capped at 1000: 600 ÷ 2 = 300 fits under the cap.
        auto.measure(exactly(600), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, auto.getMeasuredHeight()); // width fixed: the height follows
    }

    @Test
    public void theAutoSizeLayoutInflatesFromItsLayoutTag() throws Exception {
        // With a null prefix createView takes the fully qualified class name as the tag, as an XML
        // layout tag naming the class would, and an empty attribute set.
        View view = LayoutInflater.from(context).createView(context, AutoSizeFrameLayout.class.getName(), null,
                Robolectric.buildAttributeSet().build());
        assertTrue(view instanceof AutoSizeFrameLayout);
    }
}
