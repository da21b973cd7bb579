/*
 * Measures a frame layout normally, then, when a positive width-to-height ratio is set and the
 * measured shape differs from it by more than one percent, derives one side from the other and
 * measures again with exact specs. A dimension whose incoming spec is EXACTLY is never changed.
 * setAspectRatio requests a new layout only when the value actually changes.
 */
package app.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.vdo.util.VdoUtils;

public class AutoSizeFrameLayout extends FrameLayout {

    /**
     * Width divided by height; the default zero, or any non-positive value, turns the correction
     * off.
     */
    private float aspectRatio;

    public AutoSizeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        String w = View.MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "");
        String h = View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        VdoUtils.logInfo("AutoSFL", "provided: " + w + " x " + h);
        // Measure the view as normal first
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (aspectRatio <= 0) {
            // Aspect ratio not set.
            return;
        }

        // Check against the aspect ratio
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = getMeasuredWidth();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = getMeasuredHeight();

        VdoUtils.logInfo("AutoSFL", "measured: " + width + " x " + height);

        float viewAspectRatio = (float) width / height;

        float aspectDeformation = aspectRatio / viewAspectRatio - 1;
        // Relative mismatch: with ratio 16/9 and a 1000x1000 measure, 1.778 / 1.0 - 1 = 0.778, far
        // beyond the one-percent tolerance.
        if (Math.abs(aspectDeformation) <= 0.01f) {
            // We're within the allowed tolerance.
            VdoUtils.logInfo("AutoSFL", "skip measure");
            return;
        }


        // When both specs are EXACTLY the measured size is kept as is, yet it is still re-measured
        // with exact specs below.
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.EXACTLY) {
                // Example: an EXACTLY height of 900 at 16/9 gives a width of 1600.
                width = (int) (height * aspectRatio);
            } else {
                if (widthMode == MeasureSpec.EXACTLY) {
                    height = (int) (width / aspectRatio);
                } else {
                    // Neither side is fixed, so the side that is too long shrinks: 1000x1000 at
                    // 16/9 keeps width 1000 and becomes 1000x562.
                    if (width > height * aspectRatio)
                        width = (int) (height * aspectRatio);
                    else
                        height = (int) (width / aspectRatio);
                }
            }
        }

        VdoUtils.logInfo("AutoSFL", "final " + width + " x " + height);

        // This second pass re-measures the children against the corrected size.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Set the aspect ratio that this {@link AutoSizeFrameLayout} should maintain.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    public void setAspectRatio(float widthHeightRatio) {
        if (this.aspectRatio != widthHeightRatio) {
            this.aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }
}
