/*
 * Checks the default-argument helpers on Mutex.Defaults against a mutex that records the owner
 * each call receives. The int argument is a bit mask: the bit with value 1 marks the owner as left
 * out, so null is passed on instead. Other bits leave the given owner in place. A non-null final
 * argument is refused with UnsupportedOperationException.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.junit.Test;

public class MutexDefaultsTest {

    /**
     * Logs the owner of every call and always succeeds, so a test sees exactly what each helper
     * forwarded.
     */
    private static final class RecordingMutex implements Mutex {
        final List<Object> owners = new ArrayList<>();

        @Override
        public boolean tryLock(Object owner) {
            owners.add(owner);
            return true;
        }

        @Override
        public Object lock(Object owner, Continuation<? super Unit> continuation) {
            owners.add(owner);
            return Unit.INSTANCE;
        }

        @Override
        public void unlock(Object owner) {
            owners.add(owner);
        }
    }

    @Test
    public void leftOutOwnerReachesTheCallersMutexAsNull() {
        RecordingMutex mutex = new RecordingMutex();
        assertTrue(Mutex.Defaults.tryLock(mutex, "given", 1, null));
        assertEquals(Unit.INSTANCE, Mutex.Defaults.lock(mutex, "given", null, 1, null));
        Mutex.Defaults.unlock(mutex, "given", 1, null);
        assertEquals(3, mutex.owners.size());
        for (Object owner : mutex.owners) {
            assertNull(owner);
        }
    }

    @Test
    public void aGivenOwnerIsKept() {
        RecordingMutex mutex = new RecordingMutex();
        Mutex.Defaults.tryLock(mutex, "given", 0, null);
        // Mask 2 does not contain the owner bit, so "given" passes through unchanged.
        Mutex.Defaults.unlock(mutex, "given", 2, null);
        assertEquals(List.of("given", "given"), mutex.owners);
    }

    @Test(expected = UnsupportedOperationException.class)
    public void superCallsWithDefaultsAreRefused() {
        // The non-null last argument alone makes the call throw, even though the owner bit is set.
        Mutex.Defaults.lock(new RecordingMutex(), null, null, 1, new Object());
    }
}
