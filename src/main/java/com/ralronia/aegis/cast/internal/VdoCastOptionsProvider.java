package com.ralronia.aegis.cast.internal;

import android.content.Context;

import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.ralronia.aegis.cast.internal.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import id.f_2;
import id.g_2;

import java.util.Arrays;
import java.util.List;

import jd.c_2;
import jd.h_2;
import jd.u_2;

import td.a_2;

public class VdoCastOptionsProvider implements h_2 {

  @Override
  public c_2 getCastOptions(Context context) {
    // The int array picks actions by index into the list above: TOGGLE_PLAYBACK and STOP_CASTING
    // appear in the compact view.
    NotificationOptions notificationOptions = new NotificationOptions.Builder()
      .setActions(
        Arrays.asList(
          "com.google.android.gms.cast.framework.action.SKIP_NEXT",
          "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
          "com.google.android.gms.cast.framework.action.STOP_CASTING"
        ),
        new int[]{1, 2})
      .c(CustomExpandedControlsActivity.class.getName()).a();

    CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
      .setImagePicker(new CastImagePicker())
      .setNotificationOptions(notificationOptions)
      .b(CustomExpandedControlsActivity.class.getName())
      .a();

    f_2 launchOptions = new f_2.a_2()
      .b(true)
      .a();

    return new c_2.a_2()
      .c(launchOptions)
      .d("CAST_RECEIVER_APP_ID")
      .b(mediaOptions)
      .a();
  }

  private static class CastImagePicker extends ImagePicker {
    @Override
    public a_2 onPickImage(g_2 mediaMetadata, ImageHints hints) {
      int type = hints.Q();
      // Only metadata that reports images via V() is read; otherwise no image is picked.
      if (mediaMetadata != null && mediaMetadata.V()) {
        List<a_2> images = mediaMetadata.R();
        // Hint type 0 or a single image takes the first; any other type takes the second, e.g.
        // type 1 with three images gives index 1.
        return images.size() == 1 || type == 0 ? images.get(0) : images.get(1);
      }
      return null;
    }
  }

  @Override
  public List<u_2> getAdditionalSessionProviders(Context context) {
    // Null means no extra session providers are registered.
    return null;
  }

}
