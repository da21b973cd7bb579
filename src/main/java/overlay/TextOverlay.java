package overlay;

/**
 * A watermark text shown over the video: its colour, alpha, text size, how often it moves
 * (interval and skip, in ms) and its x / y position expressions.
 */
public final class TextOverlay {
    public final String text;
    public final int color;
    public final double alpha;
    public final int size;
    public final int interval;
    public final int skip;
    /**
     * x and y stay text; they are position expressions, not pixel values.
     */
    public final String x;
    public final String y;

    /**
     * Values are kept as given; nothing here checks alpha, size or timing ranges.
     */
    public TextOverlay(String text, int color, double alpha, int size, int interval, int skip, String x, String y) {
        this.text = text;
        this.color = color;
        this.alpha = alpha;
        this.size = size;
        this.interval = interval;
        this.skip = skip;
        this.x = x;
        this.y = y;
    }
}
