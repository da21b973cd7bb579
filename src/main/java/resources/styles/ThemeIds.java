/*
 * Holds one fixed integer constant, dialogTheme, as a compile-time value.
 */
package resources.styles;

public final class ThemeIds {
    public static final int dialogTheme = 2131820544;
}
