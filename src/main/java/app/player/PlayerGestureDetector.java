/*
 * Turns touches on the player into actions: a double tap on the left or right third seeks back or
 * forward, a pinch zooms in or out, and a single tap clicks the control view. onTouch feeds each
 * event to both a scale detector and a gesture detector, whose callbacks land in this class and
 * report to GestureController. Consecutive double taps add up in seekOffset for the on-screen
 * label, while each tap reports a single seekSeconds step. 500 ms after the last tap,
 * resetRunnable clears the offset, turns taps back on and signals that the seek has finished. The
 * seek label is hidden 1500 ms after an animation starts.
 */
package app.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.vdo.util.VdoUtils;

import com.ralronia.aegis.ui.view.CalvaRixControlView;

import java.util.Locale;

import resources.styles.Animations;

public class PlayerGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Step size in seconds for each double tap, held in a static field shared by all instances.
     */
    private static int seekSeconds = 10;
    private final GestureController controller;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final Animation forwardAnimation;
    private final Animation rewindAnimation;
    private final CalvaRixControlView controlView;
    private final RelativeLayout seekOverlay;
    private final TextView rewindLabel;
    private final TextView forwardLabel;
    /**
     * Product of the current pinch's scale steps.
     */
    private float scaleFactor = 0;
    /**
     * False during the seek window, when single taps are ignored.
     */
    private boolean tapEnabled = true;

    public PlayerGestureDetector(Activity activity, CalvaRixControlView controlView, RelativeLayout seekOverlay, TextView forwardLabel, TextView rewindLabel, GestureController controller) {
        this.controlView = controlView;
        this.seekOverlay = seekOverlay;
        this.rewindLabel = rewindLabel;
        this.forwardLabel = forwardLabel;
        scaleDetector = new ScaleGestureDetector(activity.getBaseContext(), this);
        gestureDetector = new GestureDetector(activity, this);
        this.controller = controller;
        forwardAnimation = AnimationUtils.loadAnimation(activity, Animations.seekForward);
        rewindAnimation = AnimationUtils.loadAnimation(activity, Animations.seekRewind);
        // Both animations share one listener, which schedules the hide.
        rewindAnimation.setAnimationListener(animationListener);
        forwardAnimation.setAnimationListener(animationListener);
    }

    /**
     * The pending reset is removed before a new one is posted, so the reset runs 500 ms after the
     * last double tap rather than the first; rapid taps keep the seek window open.
     */
    private void suspendTapHandling() {
        tapEnabled = false;
        controlView.setSeekInProgress(true);
        mainHandler.removeCallbacks(resetRunnable);
        mainHandler.postDelayed(resetRunnable, 500);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (controlView.isDoubleTapDisabled()) return false;
        if (!controlView.isSeekDisabled() && controlView.canSeek()) {

            int width = controlView.getWidth();
            int height = controlView.getHeight();
            // left third rewinds, right third fast-forwards, both within the middle vertical band
            if (e.getX() < width / 3F && e.getY() > height / 5D && e.getY() < 4 * height / 5D) {
                suspendTapHandling();
                // Example: two quick left double taps make seekOffset -10 and then -20, so the
                // label reads "-20 Seconds", while each tap posts onSeek(-10).
                seekOffset -= seekSeconds;
                seekDirection = -seekSeconds;
                handler.post(seekRunnable);

                seekOverlay.setVisibility(View.VISIBLE);
                rewindLabel.setVisibility(View.VISIBLE);
                rewindLabel.setText(String.format(Locale.getDefault(), "%d Seconds", seekOffset));
                rewindLabel.startAnimation(rewindAnimation);
            } else if (e.getX() > 2 * width / 3F && e.getY() > height / 5D && e.getY() < 4 * height / 5D) {
                suspendTapHandling();
                // The offset is shared with rewinds: a right tap right after one left tap shows
                // "+0 Seconds".
                seekOffset += seekSeconds;
                seekDirection = seekSeconds;
                handler.post(seekRunnable);

                seekOverlay.setVisibility(View.VISIBLE);
                forwardLabel.setVisibility(View.VISIBLE);
                forwardLabel.setText(String.format(Locale.getDefault(), "+%d Seconds", seekOffset));
                forwardLabel.startAnimation(forwardAnimation);
            }
            // When seeking is allowed, taps outside both zones are still reported as handled, but
            // nothing happens for them.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The steps' factors multiply up, so the whole pinch decides zoom in or out.
        scaleFactor *= detector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Starting at 1 makes the product the pinch's overall ratio.
        scaleFactor = 1;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

        // A ratio of exactly 1 counts as zoom out. Example: steps of 1.2 and 1.1 give 1.32 and
        // zoom in, while a single 0.9 zooms out.
        if (scaleFactor > 1) {
            controller.onZoomIn();
        } else {
            controller.onZoomOut();
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Single taps are dropped during the seek window so they don't click the control view
        // right after a double tap.
        if (tapEnabled) {
            controlView.performClick();
        }
        return super.onSingleTapConfirmed(e);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every event goes to both detectors. Because true is returned, the view's own touch
        // handling does not run for these events.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        return true;
    }

    public interface GestureController {
        void onZoomOut();

        void onZoomIn();

        void onSeekFinished();

        void onSeek(int seekDirection);
    }

    /**
     * Uses the looper of the thread that builds the detector; seekRunnable runs there.
     */
    Handler handler = new Handler();
    /**
     * Main-thread handler for the reset and hide runnables.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Running total in seconds shown in the label; resetRunnable clears it.
     */
    int seekOffset = 0;
    /**
     * Step of the latest double tap, read by seekRunnable when it runs.
     */
    int seekDirection = 0;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Schedules the hide 1500 ms after each animation starts.
            mainHandler.postDelayed(hideRunnable, 1500);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            controller.onSeek(seekDirection);
        }
    };
    Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // The flags are reset before onSeekFinished, so the controller sees the seek as
            // already ended.
            controlView.setSeekInProgress(false);
            seekOffset = 0;
            tapEnabled = true;
            controller.onSeekFinished();
        }
    };
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Any exception from hiding the views is only logged.
            try {
                seekOverlay.setVisibility(View.GONE);
                rewindLabel.setVisibility(View.GONE);
                forwardLabel.setVisibility(View.GONE);
            } catch (Exception e) {
                VdoUtils.logInfo("PlayerGestureDetector", e.getLocalizedMessage());
            }
        }
    };
}
