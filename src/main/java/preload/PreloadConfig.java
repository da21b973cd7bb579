package preload;

/** How much of a stream's start the preload worker caches. */
public class PreloadConfig {
    /**
     * Default 1024 × 1024 = 1,048,576; the setter checks no range.
     */
    private long preloadSize = 1024 * 1024;

    public long getPreloadSize() {
        return preloadSize;
    }

    public void setPreloadSize(long preloadSize) {
        this.preloadSize = preloadSize;
    }
}
