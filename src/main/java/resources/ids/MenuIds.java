/*
 * Holds one fixed integer constant, toolbarId, usable as a compile-time value.
 */
package resources.ids;

public final class MenuIds {
    public static final int toolbarId = 2131558430;
}
