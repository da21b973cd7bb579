/*
 * Immutable request value built by SessionRequestBuilder from a SourceSelection plus a session id,
 * an offline flag, a license URL and custom data.
 */
package offline;

public final class SessionRequest {

    public final SourceSelection source;
    public final String sessionId;
    public final boolean offline;
    public final String licenseUrl;
    public final String customData;

    private SessionRequest(SourceSelection source, String sessionId, boolean offline,
                           String licenseUrl, String customData) {
        this.source = source;
        this.sessionId = sessionId;
        this.offline = offline;
        this.licenseUrl = licenseUrl;
        this.customData = customData;
    }

    public static class SessionRequestBuilder {
        private final SourceSelection source;
        private final String sessionId;
        private boolean offline = false;
        private String licenseUrl;
        private String customData;

        public SessionRequestBuilder(SourceSelection source) {
            // Delegates to the two-argument constructor with an empty session id.
            this(source, "");
        }

        @Deprecated
        public SessionRequestBuilder(SourceSelection source, String sessionId) {
            this.source = source;
            this.sessionId = sessionId;
        }

        /**
         * Copies the builder's current fields. offline starts false, and licenseUrl and customData
         * start null.
         */
        public SessionRequest build() {
            return new SessionRequest(source, sessionId, offline, licenseUrl, customData);
        }
    }
}
