/*
 * Keeps one process-wide Play Integrity StandardIntegrityTokenProvider per cloud project request,
 * so later token requests skip the prepare step. A failed prepare, or a call to clearToken,
 * empties the cache, and the next requestToken prepares a provider again.
 */
package playintegrity;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

public class TokenProvider {
    private static TokenProvider instance = null;
    private StandardIntegrityManager.StandardIntegrityTokenProvider cachedToken;
    /**
     * Only the Context from the first getInstance call is kept; later calls ignore their argument.
     */
    private final Context context;

    private TokenProvider(Context context) {
        this.context = context;
    }

    public static TokenProvider getInstance(Context context) {
        synchronized (TokenProvider.class) {
            if (instance == null) instance = new TokenProvider(context);
        }
        return instance;
    }

    /**
     * Refusing to clone keeps the single instance from being copied.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void clearToken() {
        cachedToken = null;
    }

    private void notifyError(OnFailureListener errorListener, Exception e) {
        errorListener.onFailure(e);
        // The error listener runs first; then the cache is emptied, so the next request prepares a
        // fresh provider.
        cachedToken = null;
    }

    private void storeToken(OnSuccessListener<StandardIntegrityManager.StandardIntegrityTokenProvider> listener, StandardIntegrityManager.StandardIntegrityTokenProvider intProvider) {
        // Caching before the listener runs means a request made from inside the listener reuses
        // this provider.
        cachedToken = intProvider;
        listener.onSuccess(intProvider);
    }

    /**
     * Prepares the integrity token provider once and caches it until it is cleared.
     * @param projectNumber cloud project number
     * @param listener callback for the token provider
     * @param errorListener callback for error
     */
    public void requestToken(long projectNumber, OnSuccessListener<StandardIntegrityManager.StandardIntegrityTokenProvider> listener, OnFailureListener errorListener) {
        // Reading the field once keeps the null check and the later use on the same value.
        StandardIntegrityManager.StandardIntegrityTokenProvider provider = cachedToken;
        if (provider == null) {
            IntegrityManagerFactory.createStandard(context).prepareIntegrityToken(
                    StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(projectNumber).build())
                .addOnSuccessListener(token -> storeToken(listener, token)) // cache the provider and pass it to the listener
                .addOnFailureListener(e -> notifyError(errorListener, e));
        } else {
            listener.onSuccess(provider);
        }
    }
}
