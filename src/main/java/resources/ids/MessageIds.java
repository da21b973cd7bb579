/*
 * Holds three fixed integer constants named for error, success and warning messages.
 */
package resources.ids;

public final class MessageIds {
    public static final int errorMessageId = 2131952833;
    public static final int successMessageId = 2131952834;
    public static final int warningMessageId = 2131952835;
}
