package text;

/**
 * Texts the player draws over the video itself.
 */
public final class DisplayStrings {

    /** The watermark shown over an idle player. */
    public static final String OVERLAY_TEXT = "Aegis player";

    /**
     * Holds constants only, so it is never instantiated.
     */
    private DisplayStrings() {
    }
}
