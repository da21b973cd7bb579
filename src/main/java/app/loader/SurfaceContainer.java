package app.loader;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An extension of {@link FrameLayout} holding a secure {@link SurfaceView} that fills it,
 * created at construction time, to which a {@link com.ralronia.aegis.player.Player} can render video.
 * <p>
 * Callbacks for the surface can be attached with {@link #setSurfCallback(SurfaceHolder.Callback)}.
 */
public final class SurfaceContainer extends FrameLayout  {
    public SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * Uses default style 0.
     */
    public SurfaceContainer(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public SurfaceContainer(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // set background if not set
        if (getBackground() == null) {
            setBackgroundColor(Color.GREEN);
        }
        // set surface view inside + read holder
        this.surfaceView = new SurfaceView(context);
        // Secure surface: its content is excluded from screenshots and non-secure displays.
        surfaceView.setSecure(true);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Added first and matching the parent, so views added later, like an overlay, draw above
        // the video.
        addView(this.surfaceView, params);
        this.surfaceHolder = surfaceView.getHolder();
    }
    public void setSurfCallback(final SurfaceHolder.Callback cb) {
        // A null callback is ignored.
        if(cb != null) {
            surfaceHolder.addCallback(cb);
        }
    }
}
