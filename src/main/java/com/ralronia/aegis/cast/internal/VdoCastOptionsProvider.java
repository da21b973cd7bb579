/*
 * Supplies the Cast framework's options. These are a media notification with three actions whose
 * tap opens the custom expanded controls activity, the same activity as the expanded controller,
 * launch options marked Android-receiver compatible, and the receiver application id. A nested
 * image picker chooses which metadata image the framework displays.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;

import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;

import java.util.Arrays;
import java.util.List;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import com.google.android.gms.common.images.WebImage;

public class VdoCastOptionsProvider implements OptionsProvider {

  @Override
  public CastOptions getCastOptions(Context context) {
    // The int array holds indices into the action list for the compact notification, here toggle
    // playback and stop casting.
    NotificationOptions notificationOptions = new NotificationOptions.Builder()
      .setActions(
        Arrays.asList(
          MediaIntentReceiver.ACTION_SKIP_NEXT,
          MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
          MediaIntentReceiver.ACTION_STOP_CASTING
        ),
        new int[]{1, 2})
      .setTargetActivityClassName(CustomExpandedControlsActivity.class.getName()).build();

    CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
      .setImagePicker(new CastImagePicker())
      .setNotificationOptions(notificationOptions)
      .setExpandedControllerActivityClassName(CustomExpandedControlsActivity.class.getName())
      .build();

    LaunchOptions launchOptions = new LaunchOptions.Builder()
      .setAndroidReceiverCompatible(true)
      .build();

    return new CastOptions.Builder()
      .setLaunchOptions(launchOptions)
      .setReceiverApplicationId("CAST_RECEIVER_APP_ID")
      .setCastMediaOptions(mediaOptions)
      .build();
  }

  /**
   * The framework calls this with a hint type to choose one image from the media's metadata.
   */
  private static class CastImagePicker extends ImagePicker {
    @Override
    public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints hints) {
      int type = hints.getType();
      // Only metadata that has images is read; otherwise no image is picked.
      if (mediaMetadata != null && mediaMetadata.hasImages()) {
        List<WebImage> images = mediaMetadata.getImages();
        // The media route dialog's background hint (type 0) or a single image takes the first; any
        // other type takes the second, e.g. type 1 with three images gives index 1.
        return images.size() == 1 || type == IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND ? images.get(0) : images.get(1);
      }
      return null;
    }
  }

  /**
   * No session providers are added beyond the default Cast one.
   */
  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    return null;
  }

}
