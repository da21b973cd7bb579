package com.google.common.util.concurrent;

import ag.i_2;
import ag.o_2;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class e_2 extends f_2 {

    /**
     * Runs once the future completes and routes its outcome to the callback: success to a, any
     * failure to b.
     */
    private static final class a_2<V> implements Runnable {

        final Future<V> x;
        final d_2<? super V> y;

        a_2(Future<V> future, d_2<? super V> callback) {
            this.x = future;
            this.y = callback;
        }

        @Override
        public void run() {
            // Futures that expose their failure directly skip the blocking get.
            if (x instanceof eg.a_2) {
                Throwable cause = eg.b_2.a((eg.a_2) x);
                if (cause != null) {
                    y.b(cause);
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
                y.b(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                y.b(e);
                return;
            }
            y.a(result);
        }

        @Override
        public String toString() {
            return i_2.b(this).c(y).toString();
        }
    }

    /**
     * Callback is checked non-null before registration, so a null fails at the call site rather
     * than later on the executor.
     */
    public static <V> void
    a(
            g_2<V> future, d_2<? super V> callback,
            Executor executor) {
        o_2.j(callback);
        future.f(new a_2<>(future, callback), executor);
    }

    public static <V> V b(Future<V> future) throws ExecutionException {
        // Rejects futures that are not yet done instead of blocking, naming the future in the
        // message.
        o_2.q(future.isDone(), "Future was expected to be done: %s", future);
        return l_2.a(future);
    }
}
