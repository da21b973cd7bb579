package search;

/**
 * One caption cue: its start and end time in milliseconds and its text.
 */
public final class SearchResult {
    /**
     * Times are whole milliseconds; nothing checks that endMs is not before startMs.
     */
    public final long startMs;
    public final long endMs;
    private final String text;

    public SearchResult(long startMs, long endMs, String text) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
