/*
 * Holds one fixed integer constant, bannerId, usable as a compile-time value.
 */
package resources.ids;

public final class LayoutIds {
    public static final int bannerId = 2131361884;
}
