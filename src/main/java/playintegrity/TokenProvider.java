package playintegrity;

import android.content.Context;

import xf.a_2;
import xf.c_2;

public class TokenProvider {
    private static TokenProvider instance = null;
    private c_2.c_3 cachedToken;
    private final Context context;

    private TokenProvider(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is retained for the life of the process, and context arguments
     * from later calls are ignored.
     */
    public static TokenProvider getInstance(Context context) {
        synchronized (TokenProvider.class) {
            if (instance == null) instance = new TokenProvider(context);
        }
        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void clearToken() {
        cachedToken = null;
    }

    private void notifyError(xe.e_2 errorListener, Exception e) {
        errorListener.b(e);
        // The cache is cleared after the error listener has already run.
        cachedToken = null;
    }

    private void storeToken(xe.f_2<c_2.c_3> listener, c_2.c_3 intProvider) {
        // The provider is cached before the listener is called, so a request made from inside the
        // listener reuses it.
        cachedToken = intProvider;
        listener.a(intProvider);
    }

    /**
     * Prepares the integrity token provider once and caches it until it is cleared.
     * @param projectNumber cloud project number
     * @param listener callback for the token provider
     * @param errorListener callback for error
     */
    public void requestToken(long projectNumber, xe.f_2<c_2.c_3> listener, xe.e_2 errorListener) {
        // The field is read once into a local, so a concurrent clearToken does not cause a null to
        // be passed to the listener.
        c_2.c_3 provider = cachedToken;
        if (provider == null) {
            a_2.a(context).a(c_2.a_2.c().b(projectNumber).a())
                .i(token -> storeToken(listener, token)) // cache the provider and pass it to the listener
                .f(e -> notifyError(errorListener, e));
        } else {
            listener.a(provider);
        }
    }
}
