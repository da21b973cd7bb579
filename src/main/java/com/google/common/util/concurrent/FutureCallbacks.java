/*
 * Attaches a callback to a listenable future so that, once the future finishes, its value or
 * failure is delivered to the callback on a given executor. addCallback wraps the future and
 * callback in a listener and registers it with the future. When that listener runs, it reads the
 * outcome through getDone, which requires the future to be done already and reads it without
 * giving up on interruption.
 */
package com.google.common.util.concurrent;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class FutureCallbacks extends GwtFuturesCatchingSpecialization {

    /**
     * Runs once the future completes and routes its outcome to the callback: success to onSuccess,
     * any failure to onFailure.
     */
    private static final class CallbackListener<V> implements Runnable {

        final Future<V> future;
        final FutureCallback<? super V> callback;

        CallbackListener(Future<V> future, FutureCallback<? super V> callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Futures that expose their failure directly skip the blocking get.
            if (future instanceof InternalFutureFailureAccess) {
                // A null cause means no failure was exposed this way, so the outcome is read by
                // getDone below.
                Throwable cause = InternalFutures.tryInternalFastPathGetFailure((InternalFutureFailureAccess) future);
                if (cause != null) {
                    callback.onFailure(cause);
                    return;
                }
            }

            final V result;
            try {
                result = FutureCallbacks.getDone(future);
            } catch (ExecutionException e) {
                // The cause passed to the future is unwrapped, so the callback never sees the
                // ExecutionException wrapper.
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                callback.onFailure(e);
                return;
            }
            // onSuccess is called outside the try, so an exception it throws is not reported to
            // onFailure as well.
            callback.onSuccess(result);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(callback).toString();
        }
    }

    public static <V> void addCallback(
            ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        // A null callback is rejected at registration rather than later, when the listener runs on
        // the executor.
        Preconditions.checkNotNull(callback);
        future.addListener(new CallbackListener<>(future, callback), executor);
    }

    public static <V> V getDone(Future<V> future) throws ExecutionException {
        // Fails with IllegalStateException instead of blocking when the future is not yet done.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        // The future is done at this point, so get returns at once; an interrupt is not turned
        // into an exception.
        return Uninterruptibles.getUninterruptibly(future);
    }
}
