/*
 * Holds two fixed integer constants, iconId and labelId, as compile-time values.
 */
package resources.ids;

public final class ViewIds {
    public static final int iconId = 2131230841;
    public static final int labelId = 2131230842;
}
