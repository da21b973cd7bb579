package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the player remembers for the user across playbacks, in the library's preferences file.
 */
public final class UserPreferences {

    /**
     * Built eagerly; it holds no state, as every value lives in the preferences file.
     */
    private static final UserPreferences instance = new UserPreferences();

    private UserPreferences() {
    }

    public static UserPreferences getInstance() {
        return instance;
    }

    private static SharedPreferences preferences(Context context) {
        // The application context. The file name and keys must match wherever these values are
        // written.
        return context.getApplicationContext().getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
    }

    /** The video bitrate cap chosen with the last quality selection; 0 when none was made. */
    public int getSavedBitrate(Context context) {
        return preferences(context).getInt("savedBitrate", 0);
    }

    public void saveBitrate(Context context, int bitrate) {
        // apply() updates the in-memory values at once and writes the file in the background.
        preferences(context).edit().putInt("savedBitrate", bitrate).apply();
    }

    /** The caption language the user chose last; null when none was chosen. */
    public String getCaptionLanguage(Context context) {
        return preferences(context).getString("captionLanguage", null);
    }

    /** The playback speed the user chose last; normal speed when none was chosen. */
    public float getPreferredSpeed(Context context) {
        return preferences(context).getFloat("preferredSpeed", 1.0f);
    }
}
