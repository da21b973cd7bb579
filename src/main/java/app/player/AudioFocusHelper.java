/*
 * Requests and gives up full audio focus for media playback, using the AudioFocusRequest API from
 * Android O onward and the older stream-based calls below it. The constructor builds the request
 * once. requestFocus and abandonFocus then reuse that request together with the same listener, so
 * focus changes reach one listener on either path.
 */
package app.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class AudioFocusHelper {
    private final WeakReference<AudioManager> audioManagerRef;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener focusListener) {
        // The audio manager is held only weakly and is read back from the reference on each call.
        this.audioManagerRef = new WeakReference<>((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.focusListener = focusListener;
        buildFocusRequest();
    }

    private void buildFocusRequest() {
        int apiLevel = android.os.Build.VERSION.SDK_INT;

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        // Below O no request object is built, so focusRequest stays null there and only the
        // listener-based calls run.
        if (apiLevel >= android.os.Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
    }

    public void abandonFocus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            audioManagerRef.get().abandonAudioFocusRequest(focusRequest);
        } else {
            audioManagerRef.get().abandonAudioFocus(focusListener);
        }
    }

    public boolean requestFocus() {
        int res;
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel >= android.os.Build.VERSION_CODES.O) {
            res = audioManagerRef.get().requestAudioFocus(focusRequest);
        } else {
            res = audioManagerRef.get().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // The request accepts a delayed grant, and a delayed grant returns false here; the
        // listener is told later when focus actually arrives.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == res;
    }
}
