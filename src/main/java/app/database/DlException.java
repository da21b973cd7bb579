/*
 * Checked exception carrying a numeric code, a sub-code and a detail text, which its message also
 * shows as [code, subCode, detail].
 */
package app.database;

public class DlException extends Exception {
    public final int code;
    public final int subCode;
    public final String detail;

    public DlException(int code, int subCode, String detail, Throwable cause) {
        super("[" + code + ", " + subCode + ", " + detail + "]", cause);
        this.code = code;
        this.subCode = subCode;
        this.detail = detail;
    }
}
