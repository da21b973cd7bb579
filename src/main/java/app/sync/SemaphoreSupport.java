/*
 * Supplies two constants for the semaphore's wait-queue segments: the segment size, read once from
 * a system property and 16 when unset, and one shared cancelled-marker symbol.
 */
package app.sync;

import kotlinx.coroutines.internal.Symbol;

/**
 * Constants shared by the semaphore's wait-queue segments.
 */
final class SemaphoreSupport {

    private static final int SEGMENT_SIZE = Integer.getInteger("kotlinx.coroutines.semaphore.segmentSize", 16);

    private static final Symbol CANCELLED = new Symbol("CANCELLED");

    private SemaphoreSupport() {
    }

    static int getSegmentSize() {
        return SEGMENT_SIZE;
    }

    static Symbol getCancelledSymbol() {
        return CANCELLED;
    }
}
