package app.player;

import java.util.List;

/**
 * Asks for a menu sheet: its kind code, the index of the current choice as a decimal string (or
 * null) and its options; or for the saved videos sheet.
 */
public interface ResultCallback {
    void onResult(int code, String selectedIndex, List<?> options);

    void onOfflineVideosRequested();
}
