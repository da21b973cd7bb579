/*
 * Holds one crash_log row in mutable fields, each read and written through a plain getter and
 * setter pair; nothing is checked or converted, so a field stays null (or false) until it is set.
 */
package app.logging;

/** One crash_log row. */
public class CrashLogEntry {
    private String stackTrace;
    /**
     * Kept as a String, like the TEXT timestamp column, so no date parsing happens here.
     */
    private String timestamp;
    private String crashData;
    /**
     * The crash_log table created in DbHelper stores this flag in the is_handled INTEGER column;
     * here it is a boolean.
     */
    private boolean handled;
    private String sdkVersion;

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getCrashData() {
        return crashData;
    }

    public void setCrashData(String crashData) {
        this.crashData = crashData;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
