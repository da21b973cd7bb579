/*
 * Holds four fixed integer constants for divider width and height and for minimum and maximum
 * height.
 */
package resources.styles;

public final class AttributeIds {
    public static final int dividerHeight = 2130772019;
    public static final int dividerWidth = 2130772020;
    public static final int maxHeight = 2130771993;
    public static final int minHeight = 2130771992;
}
