/*
 * Obtains a Play Integrity token for a playback request and hands it, or an error, to a
 * TokenListener. start stores the listener and a Handler, then takes one of three paths: it fails
 * at once when Play Services are missing, returns the key from RevocationKeyStore as a fallback
 * token, or asks the shared TokenProvider for a prepared provider. requestToken asks that provider
 * for a token bound to the request id. onSuccess or onFailure then turns the answer into a
 * TokenResult or a PlaybackError. Every outcome is posted through the Handler, so the listener
 * runs on the thread that called start.
 */
package playintegrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.loader.HttpErrorInfo;
import app.loader.PlaybackError;

import player2.PlayerErrorMapper;

import app.vdo.util.VdoUtils;

import playback.meta.ErrorMessages;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.StandardIntegrityManager;

public final class PlayIntegrityHandler implements OnSuccessListener<StandardIntegrityManager.StandardIntegrityToken>, OnFailureListener {

    private final String requestId;
    private final String projectNumber;
    /**
     * Set by start; read under this object's lock when a result is delivered.
     */
    private TokenListener listener;
    private final Context context;
    /**
     * Created in start; postToken and postResult need it, so start must run before any result is
     * posted.
     */
    private Handler handler;

    public interface TokenListener {
        void onToken(TokenResult result);
        void onResult(PlaybackError e);
    }

    public PlayIntegrityHandler(Context context, String requestId, String projectNumber) {
        this.context = context;
        this.requestId = requestId;
        this.projectNumber = projectNumber;
    }

    // JWT request ids are reduced to their payload part
    private String extractValue(String requestId) {
        // Example: a request id "aaa.bbb.ccc" that is recognised as a JWT gives the hash "bbb";
        // any other id is used unchanged.
        if (VdoUtils.isJwtToken(requestId)) {
            String[] split = requestId.split("\\.");
            return split[1];
        }
        return requestId;
    }

    private void fetchToken() {
        // projectNumber must hold a decimal long; otherwise parseLong throws NumberFormatException
        // here, before any callback is registered.
        long cloudProjectNumber = Long.parseLong(projectNumber);
        // Because this handler is passed as the failure listener, a failed prepare step also
        // reaches onFailure.
        TokenProvider.getInstance(context).requestToken(cloudProjectNumber, token -> {
                requestToken(token);
        }, this);
    }

    private void deliverToken(final TokenResult token) {
        // Locking on this keeps the null check and the listener call together.
        synchronized (this) {
            if (listener != null)
                listener.onToken(token);
        }
    }

    private void deliverResult(final PlaybackError error) {
        synchronized (this) {
            if (listener != null)
                listener.onResult(error);
        }
    }

    private void postToken(final TokenResult token) {
        handler.post(() -> deliverToken(token));
    }

    private void postResult(final PlaybackError error) {
        handler.post(() -> deliverResult(error));
    }

    private void requestToken(StandardIntegrityManager.StandardIntegrityTokenProvider pit) {
        try {
            String value = extractValue(requestId);
            StandardIntegrityManager.StandardIntegrityTokenRequest rtb = StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                    .setRequestHash(value)
                    .build();
            // Both success and failure callbacks are this handler, so onSuccess(...) receives the
            // token and onFailure(...) receives failures.
            pit.request(rtb)
                    .addOnSuccessListener(this)
                    .addOnFailureListener(this);
        } catch (Exception e) {
            // unexpected error, reported as a failure, which also drops the cached provider
            onFailure(e);
        }
    }

    @Override
    public void onFailure(Exception e) {
        VdoUtils.logError("SNHandler", Log.getStackTraceString(e));
        String message;
        int code;

        // Example: an ApiException with status code 7 gives the message "Code 7, " followed by the
        // stack trace, and the raw code 7.
        if (e instanceof ApiException) {
            ApiException ape = (ApiException) e;
            message = "Code " + ape.getStatusCode() + ", " + Log.getStackTraceString(e);
            code = ape.getStatusCode();
        } else {
            message = Log.getStackTraceString(e);
            code = Integer.MIN_VALUE;
        }

        // Codes from ApiException go through PlayerErrorMapper; any other exception reports 1270 and
        // keeps Integer.MIN_VALUE as the raw code.
        int errorCode = (code != Integer.MIN_VALUE) ? PlayerErrorMapper.mapCode(code) : 1270;
        HttpErrorInfo info = new HttpErrorInfo("PlayIntegrity", code, null, message);
        postResult(new PlaybackError(errorCode, ErrorMessages.getErrorMessage(errorCode), info));
        TokenProvider.getInstance(context).clearToken();
    }

    public void start(final TokenListener listener) {
        // start must be called on a thread that has a Looper, because the listener is called back
        // on that thread through this Handler.
        this.handler = new Handler(Looper.myLooper());
        this.listener = listener;
        // Zero is ConnectionResult.SUCCESS; any other status means Play Services cannot be used,
        // so the listener gets error 1271.
        if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) != 0) {
            // Play Services not available
            HttpErrorInfo info = new HttpErrorInfo("PlayIntegrity", -1, null, "not available");
            postResult(new PlaybackError(1271, ErrorMessages.getErrorMessage(1271), info));
            return;
        }
        // use the revocation key instead of fetching a token when one is set
        String rvk = RevocationKeyStore.getInstance().getKey();
        if (rvk != null) {
            // The key goes into the fallback slot with a null token, so TokenResult.getToken
            // returns the key.
            postToken(new TokenResult(null, rvk, projectNumber));
            return;
        }
        fetchToken();
    }

    @Override
    public void onSuccess(StandardIntegrityManager.StandardIntegrityToken response) {
        String token = response.token();
        // success -> report to listener
        postToken(
            new TokenResult(
                token, null, projectNumber
            )
        );
    }
}
