/*
 * Holds one fixed-size block of semaphore slots in a kotlinx.coroutines Segment chain. The slot
 * count comes from SemaphoreSupport.getSegmentSize, which sizes both the array and
 * getNumberOfSlots.
 */
package app.sync;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;
import kotlin.coroutines.CoroutineContext;

final class SemaphoreSegment extends Segment<SemaphoreSegment> {

    private final AtomicReferenceArray slots = new AtomicReferenceArray<>(SemaphoreSupport.getSegmentSize());

    @Override
    public int getNumberOfSlots() {
        return SemaphoreSupport.getSegmentSize();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {

        // marks the slot as cancelled
        Symbol symbol = SemaphoreSupport.getCancelledSymbol();
        // The cancelled marker is written first, so the slot already reads as cancelled when
        // onSlotCleaned updates the segment's cleaned-slot accounting.
        getSlots().set(index, symbol);

        onSlotCleaned();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + id + ", hashCode=" + hashCode() + ']';
    }

    public final AtomicReferenceArray getSlots() {
        return slots;
    }

    SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }
}
