package auth;

import xe.i_2;

/**
 * Source of auth tokens, exposed either as a task or as a direct value.
 */
public interface TokenProvider {

    interface TokenListener {
    }

    i_2<String> getTokenTask();
    String getToken();
    void addListener(TokenListener listener);
    void saveCredentials(String token, String message);
}
