package captions;

import java.util.List;

import search.SearchResult;

/**
 * The cues of one parsed caption file, in file order.
 */
public final class CaptionFile {

    private final List<SearchResult> cues;

    public CaptionFile(List<SearchResult> cues) {
        // Holds the given list itself, not a copy, so later changes to that list show here.
        this.cues = cues;
    }

    public List<SearchResult> getCues() {
        return cues;
    }
}
