/*
 * Exercises FutureCallbacks.addCallback and getDone using a Recorder callback. The Recorder logs
 * each success as a "success:" string and each failure as the Throwable itself, so one list shows
 * both what arrived and its identity. Every callback is registered with the direct executor, so it
 * has run by the time set, setException or run returns, and the assertions can read the list at
 * once.
 */
package com.google.common.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FuturesCallbackTest {

    /**
     * Collects callbacks in arrival order; a success and a failure are told apart by element type,
     * String or Throwable.
     */
    private static final class Recorder implements FutureCallback<String> {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onSuccess(String result) {
            calls.add("success:" + result);
        }

        @Override
        public void onFailure(Throwable t) {
            calls.add(t);
        }
    }

    @Test
    public void successAndUnwrappedFailureReachTheCallback() {
        SettableFuture<String> ok = SettableFuture.create();
        Recorder okCalls = new Recorder();
        FutureCallbacks.addCallback(ok, okCalls, MoreExecutors.directExecutor());
        ok.set("done");
        assertEquals(List.of("success:done"), okCalls.calls);

        // a failure that is not exposed through the fast path goes through the blocking get
        ListenableFutureTask<String> failing = ListenableFutureTask.create(() -> {
            throw new IOException("boom");
        });
        Recorder failCalls = new Recorder();
        FutureCallbacks.addCallback(failing, failCalls, MoreExecutors.directExecutor());
        failing.run();
        // The class must be exactly IOException with the message boom, so a failure still wrapped
        // in an ExecutionException would not pass.
        assertEquals(1, failCalls.calls.size());
        assertEquals(IOException.class, failCalls.calls.get(0).getClass());
        assertEquals("boom", ((IOException) failCalls.calls.get(0)).getMessage());

        IOException cause = new IOException("fast");
        SettableFuture<String> fast = SettableFuture.create();
        Recorder fastCalls = new Recorder();
        FutureCallbacks.addCallback(fast, fastCalls, MoreExecutors.directExecutor());
        fast.setException(cause);
        // assertSame requires the very Throwable given to setException, not an equal one.
        assertSame(cause, fastCalls.calls.get(0));
    }

    @Test(expected = IllegalStateException.class)
    public void getDoneRejectsAnUnfinishedFuture() throws Exception {
        // The future is never set, so getDone has to refuse it rather than block.
        FutureCallbacks.getDone(SettableFuture.create());
    }

    @Test(expected = NullPointerException.class)
    public void aNullCallbackFailsAtTheCallSite() {
        // The future is never completed, so only a check inside addCallback itself can throw here.
        FutureCallbacks.addCallback(SettableFuture.<String>create(), null, MoreExecutors.directExecutor());
    }
}
