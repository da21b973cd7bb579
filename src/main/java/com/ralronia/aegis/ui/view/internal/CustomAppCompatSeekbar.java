/*
 * A seek bar that draws a marker at each chapter start over the track and reports seeking to a
 * single SeekListener. It registers itself as its own change listener, so touch tracking, key
 * presses and focus loss are all forwarded to the listener set by setSeekBarChangeListener.
 * setMarkers stores the chapters and the duration, loads the marker drawable and asks for a
 * redraw. dispatchDraw then draws the markers on top of the normal drawing.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import app.player2.Chapter;

import player.support.PlayerUtils;

import resources.styles.Drawables;

public class CustomAppCompatSeekbar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

  private List<Chapter> markers;
  private Drawable markerDrawable;
  private long durationSeconds;
  private SeekListener seekListener;

  public CustomAppCompatSeekbar(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The super call makes this class receive the framework's change callbacks and pass them on to
    // seekListener.
    super.setOnSeekBarChangeListener(this);
  }

  void drawMarkers(Canvas canvas) {
    if (markers == null) return;
    int count = markers.size();
    // Markers are drawn only for two or more chapters; a single chapter draws nothing.
    if (count > 1) {
      int w = markerDrawable.getIntrinsicWidth();
      int h = markerDrawable.getIntrinsicHeight();
      // Half-sizes centre the drawable on the origin, e.g. a 12x12 drawable gets bounds
      // (-6,-6,6,6). A negative intrinsic size uses 1.
      int right = (w >= 0) ? w / 2 : 1;
      int bottom = (h >= 0) ? h / 2 : 1;
      markerDrawable.setBounds(-right, -bottom, right, bottom);
      
      // The track width leaves out horizontal padding, so markers fall between the track's ends.
      float totalWidth = (float) (getWidth() - getPaddingStart() - getPaddingEnd());
      // Start times are parsed as seconds, an empty one as 0; durationSeconds of zero divides by
      // zero.
      float dx = (float) ((totalWidth * PlayerUtils.INSTANCE.startSeconds(markers.get(0).getStartTime())) / durationSeconds) + (float) getPaddingStart() ;
      
      int saveCount = canvas.save();
      // Markers sit on the vertical centre; later translations move only along x.
      canvas.translate(dx, getHeight() / 2f);
      for (int i = 1; i < count; ++i) {
        markerDrawable.draw(canvas);
        // Each step adds the gap between consecutive starts. With a 1000 px track and a 120 s
        // duration, starts at 30 s and 60 s give 250 px and then a further 250 px.
        canvas.translate((float) ((totalWidth * (PlayerUtils.INSTANCE.startSeconds(markers.get(i).getStartTime()) - PlayerUtils.INSTANCE.startSeconds(markers.get(i - 1).getStartTime()))) / durationSeconds), 0.0f);
      }
      // The loop draws every marker but the last, so the last one is drawn after it.
      markerDrawable.draw(canvas);
      // Restores the canvas to its state before the marker translations.
      canvas.restoreToCount(saveCount);
    }
  }

  /**
   *
   * @param markers in seconds
   * @param duration in milliseconds
   */
  public void setMarkers(List<Chapter> markers, long duration) {
    this.markers = markers;
    // Integer division drops the milliseconds, e.g. 125900 gives 125; any duration under 1000 ms
    // gives 0.
    this.durationSeconds = duration/1000;
    markerDrawable = ResourcesCompat.getDrawable(getResources(), Drawables.marker, getContext().getTheme());
    invalidate();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Markers are drawn after the default drawing, so they appear over the track.
    if (markers != null && !markers.isEmpty()) {
      drawMarkers(canvas);
    }
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previous) {
    super.onFocusChanged(focused, direction, previous);
    // Only loss of focus is reported; gaining focus is not.
    if (!focused && seekListener != null) {
      seekListener.onFocusLost();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    // The D-pad centre, space and enter keys end a seek; every other key, including repeats,
    // reports a seek start.
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER) {
      onStopTrackingTouch(this);
    } else {
      onStartTrackingTouch(this);
    }
    // The default handling still runs, so arrow keys keep moving the progress.
    return super.onKeyDown(keyCode, keyEvent);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (seekListener != null) {
      seekListener.onSeekProgress(this, progress, fromUser);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    if (seekListener != null) {
      // Reports this bar's current progress, whichever bar is passed in.
      seekListener.onSeekStart(this, getProgress());
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (seekListener != null) {
      seekListener.onSeekStop(this, getProgress());
    }
  }

  public void setSeekBarChangeListener(SeekListener seekListener) {
    this.seekListener = seekListener;
  }

  public interface SeekListener {
    void onSeekStart(CustomAppCompatSeekbar seekbar, int progress);
    void onSeekProgress(CustomAppCompatSeekbar seekbar, int progress, boolean fromUser);
    void onSeekStop(CustomAppCompatSeekbar seekbar, int progress);
    void onFocusLost();
  }
}
