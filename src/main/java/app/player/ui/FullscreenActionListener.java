package app.player.ui;

/**
 * Told when the player enters (true) or leaves (false) fullscreen.
 */
public interface FullscreenActionListener {
    /**
     * The control view passes the opposite of its fullscreen flag and ignores the result.
     */
    boolean onFullscreenAction(boolean isFullscreen);
}
