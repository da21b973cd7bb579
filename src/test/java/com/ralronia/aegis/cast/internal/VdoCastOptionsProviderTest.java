/*
 * Checks, under Robolectric with the Cast framework classes replaced by the CastStandIn shadows,
 * the options reported by the shared CastContext. It reads the receiver app id, the launch
 * options, the expanded-controller activity, the notification actions and the image picker back
 * through the framework, not by calling a provider directly. It then hands the picker a two-image
 * movie metadata to check which image each image type gets.
 */
package com.ralronia.aegis.cast.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.CastStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastStandIn.ShadowCastContext.class, CastStandIn.ShadowSessionManager.class,
        CastStandIn.ShadowSession.class, CastStandIn.ShadowCastSession.class, CastStandIn.ShadowRemoteMediaClient.class})
public class VdoCastOptionsProviderTest {

    @Test
    public void theFrameworkGetsTheOptionsOfTheProviderTheManifestNames() throws Exception {
        CastOptions options = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getCastOptions();

        assertEquals("CAST_RECEIVER_APP_ID", options.getReceiverApplicationId());
        // Android receiver compatibility must be switched on in the launch options.
        assertTrue(options.getLaunchOptions().getAndroidReceiverCompatible());
        CastMediaOptions media = options.getCastMediaOptions();
        assertEquals(CustomExpandedControlsActivity.class.getName(), media.getExpandedControllerActivityClassName());
        NotificationOptions notification = media.getNotificationOptions();
        assertEquals(Arrays.asList(MediaIntentReceiver.ACTION_SKIP_NEXT, MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING), notification.getActions());
        // Indices 1 and 2 point into the three actions above, toggle playback and stop casting,
        // which are the ones shown in the compact notification.
        assertArrayEquals(new int[]{1, 2}, notification.getCompatActionIndices());
        // Tapping the notification leads to the same activity as the expanded controller.
        assertEquals(CustomExpandedControlsActivity.class.getName(), notification.getTargetActivityClassName());

        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        WebImage small = new WebImage(Uri.parse("https://dev.player.example/media/p240.jpg"));
        WebImage large = new WebImage(Uri.parse("https://dev.player.example/media/p720.jpg"));
        metadata.addImage(small);
        metadata.addImage(large);
        // The images are added smallest first, so index 0 is the 240 image and index 1 the 720
        // image.
        ImagePicker picker = media.getImagePicker();
        // Both hints pass zero width and height, so only the image type differs between the two
        // calls: the route dialog background gets the small image and the expanded controller the
        // large one.
        assertEquals(small, picker.onPickImage(metadata,
                new ImageHints(ImagePicker.IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND, 0, 0)));
        assertEquals(large, picker.onPickImage(metadata,
                new ImageHints(ImagePicker.IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND, 0, 0)));
    }
}
