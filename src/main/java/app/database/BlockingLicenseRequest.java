/*
 * Turns the callback-based PlayIntegrityHandler token request into a blocking call. awaitResult
 * starts the session on a private HandlerThread and waits on a ConditionVariable until onToken or
 * onResult stores its outcome, quits the thread and opens the gate. A stored error is then thrown
 * as a RequestException instead of returning a token.
 */
package app.database;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import app.loader.PlaybackError;

import playintegrity.PlayIntegrityHandler;
import playintegrity.TokenResult;

public class BlockingLicenseRequest implements PlayIntegrityHandler.TokenListener {
    public static final class RequestException extends Exception {
        public final PlaybackError failure;

        public RequestException(PlaybackError failure) {
            this.failure = failure;
        }
    }

    private final ConditionVariable gate;
    private final PlayIntegrityHandler session;
    private final HandlerThread thread;

    private TokenResult result;
    private PlaybackError error;

    public BlockingLicenseRequest(Context context, String jwt, String cloudId) {
        session = new PlayIntegrityHandler(context, jwt, cloudId);
        gate = new ConditionVariable();

        // The session is started from this thread's looper while the calling thread waits in
        // awaitResult.
        thread = new HandlerThread("SNHC");
        thread.start();
    }

    private void startSession() {
        session.start(this);
    }

    @Override
    public void onResult(PlaybackError error) {
        // Either callback ends the request by quitting the thread, so an instance serves only one
        // awaitResult call.
        this.error = error;
        thread.quit();
        gate.open();
    }

    @Override
    public void onToken(TokenResult result) {
        this.result = result;
        thread.quit();
        gate.open();
    }

    public TokenResult awaitResult() throws RequestException {
        // Closing first ensures block waits for this request's callback.
        gate.close();
        new Handler(thread.getLooper()).post(this::startSession);
        gate.block();
        if (null != error) {
            throw new RequestException(error);
        }
        return result;
    }
}
