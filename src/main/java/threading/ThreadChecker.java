package threading;

import android.content.Context;

/**
 * Guards an object against use from any thread but its own: the one that created it, or the
 * app's main thread.
 */
public final class ThreadChecker {

    private final Object owner;
    /**
     * Fixed when the checker is built and compared by identity in check(), so a checker never
     * follows its object to another thread.
     */
    private final Thread thread;

    private ThreadChecker(Object owner, Thread thread) {
        this.owner = owner;
        this.thread = thread;
    }

    /** A checker bound to the calling thread; owner only names the guarded object in errors. */
    public static ThreadChecker create(Object owner) {
        return new ThreadChecker(owner, Thread.currentThread());
    }

    /** A checker bound to the app's main thread. */
    public static ThreadChecker getInstance(Context context) {
        // The package name stands as the owner, so errors from this checker name the app.
        return new ThreadChecker(context.getPackageName(), context.getMainLooper().getThread());
    }

    /** Throws when called from another thread than the creating one. */
    public void check() {
        if (Thread.currentThread() != thread) {
            // A null owner is reported as "object"; both thread names go into the message.
            throw new IllegalStateException((owner != null ? owner : "object") + " used on thread "
                    + Thread.currentThread().getName() + " but created on " + thread.getName());
        }
    }
}
