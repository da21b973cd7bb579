package app.player;

import java.util.List;

/**
 * Result of a call: status, message and a list of any element type, or a plain failure.
 */
public interface ResultCallback {
    void onResult(int apiStatus, String message, List<?> data);

    void onFailed();
}
