/*
 * Declares a lock whose `lock` call takes a Kotlin Continuation and returns Object, which is the
 * compiled form of a suspending function. `Defaults` adds static helpers that fill in a default
 * owner. Each helper rejects a non-null superCall, replaces owner with null when bit 0 of
 * defaultMask is set, and then forwards to the matching instance method.
 */
package app.sync;

import kotlin.coroutines.Continuation;
import kotlin.Unit;

/**
 * Lock with suspending acquisition and an optional owner.
 */
public interface Mutex {

    public boolean tryLock(Object owner);

    public Object lock(Object owner, Continuation<? super Unit> continuation);

    public void unlock(Object owner);

    /**
     * Helpers for calls that leave the owner out.
     */
    public static final class Defaults {

        public static boolean tryLock(Mutex mutex, Object owner, int defaultMask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            }
            // Bit 0 marks owner as omitted. For example, tryLock(m, x, 1, null) calls
            // m.tryLock(null), while a mask of 0 or 2 keeps x.
            if ((defaultMask & 1) != 0) {
                owner = null;
            }
            return mutex.tryLock(owner);
        }

        public static Object lock(Mutex mutex, Object owner, Continuation continuation, int defaultMask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: lock");
            }
            if ((defaultMask & 1) != 0) {
                owner = null;
            }
            return mutex.lock(owner, continuation);
        }

        public static void unlock(Mutex mutex, Object owner, int defaultMask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            if ((defaultMask & 1) != 0) {
                owner = null;
            }
            mutex.unlock(owner);
        }
    }
}
