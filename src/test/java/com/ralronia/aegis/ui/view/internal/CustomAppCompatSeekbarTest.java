package com.ralronia.aegis.ui.view.internal;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.player2.Chapter;

/** P13: the seek bar draws one marker per chapter start, at start / duration of its track. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomAppCompatSeekbarTest {

    @Test
    public void oneMarkerPerChapterStart() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(R.style.Theme_MaterialComponents_Light);
        CustomAppCompatSeekbar seekbar = new CustomAppCompatSeekbar(activity, null);
        // Padding of 20 on each side of a 640 px width leaves a 600 px track, from x = 20 to x =
        // 620.
        seekbar.setPadding(20, 0, 20, 0);
        seekbar.layout(0, 0, 640, 40);
        // an empty start time (meta without one) is the start of the video
        seekbar.setMarkers(Arrays.asList(new Chapter("Intro", ""), new Chapter("Middle", "150"),
                new Chapter("End", "225")), 300_000);

        Bitmap bitmap = Bitmap.createBitmap(640, 40, Bitmap.Config.ARGB_8888);
        seekbar.draw(new Canvas(bitmap));

        // centres of the runs of marker colour along the middle row: 20 + 600 * start / 300 s
        assertEquals(Arrays.asList(20, 320, 470), markerCentres(bitmap, 0xFFFFEB3B));
    }

    private static List<Integer> markerCentres(Bitmap bitmap, int colour) {
        List<Integer> centres = new ArrayList<>();
        // The middle row, y = 20, crosses every marker.
        int y = bitmap.getHeight() / 2;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (bitmap.getPixel(x, y) == colour) {
                int start = x;
                while (x + 1 < bitmap.getWidth() && bitmap.getPixel(x + 1, y) == colour) {
                    x++;
                }
                // This is the centre of the run [start, x]. For example, pixels 318 to 321 give
                // (318 + 322) / 2 = 320.
                centres.add((start + x + 1) / 2);
            }
        }
        return centres;
    }
}
