package app.database;

/** An offline licence: its key set id, the annotation code the server sent, the CDM's level. */
public final class LicenseResult {
    /**
     * The arrays and strings are stored as given.
     */
    public final byte[] keyData;
    public final String annotationCode;
    public final String securityLevel;

    public LicenseResult(byte[] keyData, String annotationCode, String securityLevel) {
        this.keyData = keyData;
        this.annotationCode = annotationCode;
        this.securityLevel = securityLevel;
    }
}
