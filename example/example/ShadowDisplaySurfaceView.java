package example;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's display under Robolectric: a SurfaceView whose holder has a valid surface of the
 * view's size, so a player can render frames to it (nothing is shown). Robolectric's own
 * SurfaceView holder has no surface.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

    /**
     * There is one holder per view, so every getHolder call returns the same surface.
     */
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static final class Holder extends FakeSurfaceHolder {
        /**
         * A Surface built over a SurfaceTexture is a valid render target even though nothing is
         * shown.
         */
        private final Surface surface = new Surface(new SurfaceTexture(1));

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            // The frame is always 160 × 90, a 16:9 frame.
            return new Rect(0, 0, 160, 90);
        }
    }
}
