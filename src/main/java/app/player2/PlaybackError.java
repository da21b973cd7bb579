package app.player2;

/**
 * An error as the player's listeners see it: the code, its message and the HTTP status behind it
 * (-1 when there was none).
 */
public final class PlaybackError {
    /**
     * Not checked or mapped here. ValueMapper.errorToMap passes it to Dart as is.
     */
    public final int code;
    public final String message;
    public final int httpStatus;

    public PlaybackError(int code, String message, int httpStatus) {
        this.code = code;
        this.message = message;
        this.httpStatus = httpStatus;
    }

    @Override
    public String toString() {
        return "PlaybackError{code=" + code + ", message=" + message + ", httpStatus=" + httpStatus + "}";
    }
}
