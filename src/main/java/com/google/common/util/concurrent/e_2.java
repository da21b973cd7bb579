package com.google.common.util.concurrent;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class e_2 extends GwtFuturesCatchingSpecialization {

    /**
     * Runs once the future completes and routes its outcome to the callback: success to a, any
     * failure to b.
     */
    private static final class a_2<V> implements Runnable {

        final Future<V> x;
        final FutureCallback<? super V> y;

        a_2(Future<V> future, FutureCallback<? super V> callback) {
            this.x = future;
            this.y = callback;
        }

        @Override
        public void run() {
            // Futures that expose their failure directly skip the blocking get.
            if (x instanceof InternalFutureFailureAccess) {
                Throwable cause = InternalFutures.tryInternalFastPathGetFailure((InternalFutureFailureAccess) x);
                if (cause != null) {
                    y.onFailure(cause);
                    return;
                }
            }

            final V result;
            try {
                // Safe to call without blocking here, since this runnable is only registered as
                // the future's completion listener.
                result = e_2.b(x);
            } catch (ExecutionException e) {
                // Unwraps the execution wrapper so the callback sees the task's own failure.
                y.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                y.onFailure(e);
                return;
            }
            y.onSuccess(result);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(y).toString();
        }
    }

    /**
     * Callback is checked non-null before registration, so a null fails at the call site rather
     * than later on the executor.
     */
    public static <V> void
    a(
            ListenableFuture<V> future, FutureCallback<? super V> callback,
            Executor executor) {
        Preconditions.checkNotNull(callback);
        future.addListener(new a_2<>(future, callback), executor);
    }

    public static <V> V b(Future<V> future) throws ExecutionException {
        // Rejects futures that are not yet done instead of blocking, naming the future in the
        // message.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }
}
