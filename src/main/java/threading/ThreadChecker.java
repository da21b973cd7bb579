package threading;

/**
 * Guards an object against use from any thread but the one that created it.
 */
public final class ThreadChecker {

    private final Object owner;
    private final Thread thread;

    private ThreadChecker(Object owner) {
        this.owner = owner;
        this.thread = Thread.currentThread();
    }

    /** A checker bound to the calling thread; owner only names the guarded object in errors. */
    public static ThreadChecker create(Object owner) {
        return new ThreadChecker(owner);
    }

    /** Throws when called from another thread than the creating one. */
    public void check() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException((owner != null ? owner : "object") + " used on thread "
                    + Thread.currentThread().getName() + " but created on " + thread.getName());
        }
    }
}
