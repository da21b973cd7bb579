/*
 * A frame layout that shows cast connection state, with a device line, a status line, a toggle
 * button and a disconnect button. One click handler serves all of them: disconnect ends the
 * current cast session, toggle is passed to the player listener while connected, and the device
 * row opens the expanded controls activity when the cast media carries metadata. update compares
 * the caller's playback info with the info sent to the receiver to choose between the status line
 * and the toggle button. With no media loaded, it follows a status LiveData instead. Every click
 * and update path reads castContext, so setCastContext must be called first.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import playback.meta.MetaParser;

import com.google.android.gms.cast.CastDevice;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import org.json.JSONObject;

import resources.styles.Ids;
import resources.Layouts;
import resources.Strings;

import app.vdo.util.VdoUtils;

public class CastConnectView extends FrameLayout {

  private final Context context;
  /**
   * Null until setCastContext is called.
   */
  private CastContext castContext;

  private final LinearLayout connectLayout;
  private final View toggleButton;
  private final View disconnectButton;
  private final TextView statusText;
  private final TextView deviceText;

  private CastVideoPlayerListener videoPlayerListener;
  /**
   * The LiveData and observer from the latest update are kept so the next update can detach the
   * observer before attaching a new one.
   */
  private LiveData<String> observedStatus;
  private Observer<String> statusObserver;

  public CastConnectView(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public CastConnectView(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);

    // One handler instance serves every clickable child; onClick tells them apart by reference.
    ClickHandler clickHandler = new ClickHandler();

    LayoutInflater.from(context).inflate(Layouts.castConnectView, this);

    connectLayout = findViewById(Ids.connectLayout);
    connectLayout.setVisibility(View.VISIBLE);
    connectLayout.setOnClickListener(clickHandler);

    toggleButton = findViewById(Ids.toggleButton);
    toggleButton.setOnClickListener(clickHandler);

    disconnectButton = findViewById(Ids.disconnectButton);
    disconnectButton.setOnClickListener(clickHandler);

    statusText = findViewById(Ids.statusText);
    statusText.setVisibility(View.VISIBLE);

    deviceText = findViewById(Ids.deviceText);
    deviceText.setVisibility(View.VISIBLE);
    deviceText.setOnClickListener(clickHandler);

    // Clicks on this view itself match no branch in onClick, so they do nothing.
    setOnClickListener(clickHandler);

    this.context = context;
  }

  private final class ClickHandler implements OnClickListener {
    @Override
    public void onClick(View view) {
      if (view == disconnectButton) {
        disconnect();
      } else if (view == toggleButton) {
        notifyListener();
      } else if (view == deviceText || view == connectLayout) {
        try {
          // A null anywhere in this chain, or a missing "meta" key, throws and ends in the catch
          // below.
          JSONObject customData = castContext.getSessionManager().getCurrentCastSession()
              .getRemoteMediaClient().getMediaInfo().getCustomData();
          String meta = customData.getString("meta");
          // The parser is only built so that missing or invalid metadata skips the controls screen.
          MetaParser metaParser = new MetaParser(meta);

          Intent i = new Intent(context, CustomExpandedControlsActivity.class);
          context.startActivity(i);
        } catch (Exception e) {
          // Without media info the expanded controls are not opened.
        }
      }
    }
  }

  private void disconnect() {
    castContext.getSessionManager().endCurrentSession(true);
  }

  /**
   * Called by the status observer, so each status change shows the status line and hides the
   * toggle button.
   */
  private void showStatus(CastSession session, String info) {
    statusText.setText(info);
    statusText.setVisibility(View.VISIBLE);
    toggleButton.setVisibility(GONE);
    setDeviceInfo(session);
  }

  private void notifyListener() {
    // Toggle is forwarded only while a session exists and is connected; the listener must be set
    // by then.
    CastSession session = castContext.getSessionManager().getCurrentCastSession();
    if (session != null && session.isConnected()) {
      videoPlayerListener.onToggle();
    }
  }

  /**
   * The device name follows the resource text with nothing between them. With no session or
   * device, the old text stays.
   */
  private void setDeviceInfo(CastSession session) {
    CastDevice device = session != null ? session.getCastDevice() : null;
    if (device != null) {
      String appString = context.getResources().getString(Strings.connectedDevice);
      deviceText.setText(String.format("%s%s", appString, device.getFriendlyName()));
    }
  }

  public void update(boolean visible, String playbackInfo, LiveData<String> statusLiveData) {
    // Only the outer layout's visibility depends on the argument; the child views are set below.
    connectLayout.setVisibility(visible ? VISIBLE : GONE);

    CastSession session = castContext.getSessionManager().getCurrentCastSession();

    try {
      if (session != null && session.getRemoteMediaClient() != null
          && session.getRemoteMediaClient().getMediaInfo() != null) {
        JSONObject customData = session.getRemoteMediaClient().getMediaInfo().getCustomData();

        // optString gives an empty string when the key is absent, so castPlaybackInfo is null only
        // when there is no custom data.
        String castPlaybackInfo = customData != null ? customData.optString("playbackInfo") : null;
        String meta = customData != null ? customData.optString("meta") : null;

        MetaParser mediaMetaParser = new MetaParser(meta);
        statusText.setText(mediaMetaParser.getTitle());

        // A null playbackInfo throws here and is logged by the catch. Equal info shows the title
        // and hides the toggle button; different info does the reverse.
        boolean isSamePlaybackInfo = playbackInfo.equals(castPlaybackInfo);
        statusText.setVisibility(isSamePlaybackInfo ? VISIBLE : GONE);
        toggleButton.setVisibility(isSamePlaybackInfo ? GONE : VISIBLE);
        setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
      } else {
        if (statusLiveData != null) {
          // The forever-observer of the call before is removed first; the new one keeps the
          // session captured at this call.
          if (observedStatus != null) {
            observedStatus.removeObserver(statusObserver);
          }
          observedStatus = statusLiveData;
          // The lambda captures this call's session, which here is null or has no media info
          // loaded.
          statusObserver = status -> showStatus(session, status);
          statusLiveData.observeForever(statusObserver);
        }
      }
    } catch (Exception e) {
      // Failures are logged and swallowed, so the view keeps whatever state it had reached.
      VdoUtils.logError("CastConnectView", Log.getStackTraceString(e));
    }
  }

  public void setCastContext(CastContext castContext) {
    this.castContext = castContext;
  }

  public void setCastVideoPlayerListener(CastVideoPlayerListener videoPlayerListener) {
    this.videoPlayerListener = videoPlayerListener;
  }

  public interface CastVideoPlayerListener {
    void onToggle();
  }

}
