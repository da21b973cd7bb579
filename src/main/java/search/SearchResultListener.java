package search;

import java.util.List;

/**
 * Receives the cues of a caption search, or why there are none.
 */
public interface SearchResultListener {

    enum ErrorType {NETWORK_ERROR, INVALID_FILE_URL, UNABLE_TO_PARSE_CAPTION_FILE, CAPTION_NOT_SELECTED}

    void onResults(List<SearchResult> results);

    void onError(ErrorType errorType);
}
