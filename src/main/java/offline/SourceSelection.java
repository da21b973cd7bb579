/*
 * Pairs a MediaSource with the indexes of its chosen tracks, both held by reference.
 */
package offline;

public final class SourceSelection {
    public final MediaSource source;
    public final int[] trackIndexes;

    public SourceSelection(MediaSource source, int[] trackIndexes) {
        this.source = source;
        this.trackIndexes = trackIndexes;
    }
}
