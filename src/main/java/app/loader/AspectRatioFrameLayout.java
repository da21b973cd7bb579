package app.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.vdo.util.VdoUtils;

// FrameLayout which resizes itself to match a specified aspect ratio.
public final class AspectRatioFrameLayout extends FrameLayout {

    private float aspectRatio;
    private int resizeMode = 0;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Returns the mode determining how the aspect ratio is handled by this view.
     *
     * @return The resize mode.
     */
    public int getResizeMode() {
        return resizeMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String w = View.MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "");
        String h = View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        VdoUtils.logInfo("ARFL", "provided: " + w + " x " + h);
        // Measure the view as normal first
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Check against the aspect ratio
        if (resizeMode == 3 || aspectRatio <= 0) {
            // Fill mode, or aspect ratio not set.
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // A zero measured height gives an infinite ratio, which makes the deformation -1 and falls
        // through to resizing.
        float viewAspectRatio = (float) width / height;

        // Relative mismatch between wanted and actual ratio. Example: ratio 16/9 (1.778) in a
        // 1000x1000 view gives 1.778/1 - 1 = 0.778, so content is wider than the view.
        float aspectDeformation = aspectRatio / viewAspectRatio - 1;
        // A 1% tolerance avoids re-measuring over rounding noise; e.g. 1.78 against 1.77 gives
        // about 0.0056 and is skipped.
        if (Math.abs(aspectDeformation) <= 0.01f) {
            // We're within the allowed tolerance.
            VdoUtils.logInfo("ARFL", "skip measure");
            return;
        }

        switch (resizeMode) {
            case 1:
                // Keep the width, adjust the height.
                height = (int) (width / aspectRatio);
                break;
            case 2:
                // Keep the height, adjust the width.
                width = (int) (height * aspectRatio);
                break;
            case 4:
                // Grow the smaller side so the content fills the view.
                if (aspectDeformation > 0) {
                    width = (int) (height * aspectRatio);
                } else {
                    height = (int) (width / aspectRatio);
                }
                break;
            default:
                // Shrink the larger side so the content fits in the view.
                if (aspectDeformation > 0) {
                    // Example: 1000x1000 with ratio 1.778 becomes 1000x562, the cast truncating
                    // 562.4.
                    height = (int) (width / aspectRatio);
                } else {
                    width = (int) (height * aspectRatio);
                }
                break;
        }
        VdoUtils.logInfo("ARFL", "final " + width + " x " + height);
        // Second pass forces the computed size so children are measured against it.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Set the aspect ratio that this {@link AspectRatioFrameLayout} should maintain.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    public void setAspectRatio(float widthHeightRatio) {
        // Only a real change triggers a new layout pass, so repeated calls with the same value
        // cost nothing.
        if (this.aspectRatio != widthHeightRatio) {
            this.aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    /**
     * Set whether this {@link AspectRatioFrameLayout} should resize itself to match the aspect ratio,
     * and the mode to use.
     *
     * @param resizeMode The resize mode.
     */
    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

}
