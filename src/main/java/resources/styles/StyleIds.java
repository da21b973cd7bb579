package resources.styles;

/**
 * Generated style resource id; keep it in step with the resource table.
 */
public final class StyleIds {
    public static final int fullScreenStyle = 2131951994;
}
