/*
 * Declares how callers get a token, asynchronously or directly, register listeners and store
 * credentials.
 */
package auth;

import com.google.android.gms.tasks.Task;

public interface TokenProvider {

    interface TokenListener {
    }

    Task<String> getTokenTask();
    String getToken();
    void addListener(TokenListener listener);
    void saveCredentials(String token, String message);
}
