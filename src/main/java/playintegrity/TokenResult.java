/*
 * Carries the outcome of a token request: a Play Integrity token or, when that is null, a fallback
 * token, plus the project number.
 */
package playintegrity;

public final class TokenResult {
    public final String projectNumber;
    public final String token;
    public final String fallbackToken;

    @Override
    public String toString() {
        // Example: a null token with fallback "k" prints "[rk]k".
        return token != null ? token : "[rk]" + fallbackToken;
    }

    public TokenResult(String token, String fallbackToken, String projectNumber) {
        this.token = token;
        this.fallbackToken = fallbackToken;
        this.projectNumber = projectNumber;
    }

    public String getToken() {
        return token==null ? fallbackToken : token;
    }
}
