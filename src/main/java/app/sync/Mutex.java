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

        public static boolean tryLock(Mutex m, Object owner, int $default, Object $deoptimizationHandler) {
            if ($deoptimizationHandler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            }
            if ((($default & 1) != 0)) {
                owner = null;
            }
            return m.tryLock(owner);
        }

        public static Object lock(Mutex m, Object owner, Continuation continuation, int $default, Object $deoptimizationHandler) {
            if ($deoptimizationHandler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: lock");
            }
            if ((($default & 1) != 0)) {
                owner = null;
            }
            return m.lock(owner, continuation);
        }

        public static void unlock(Mutex m, Object owner, int $default, Object $deoptimizationHandler) {
            if ($deoptimizationHandler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            if ((($default & 1) != 0)) {
                owner = null;
            }
            m.unlock(owner);
        }
    }
}
