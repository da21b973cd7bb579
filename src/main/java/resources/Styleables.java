package resources;

import com.ralronia.aegis.R;

/**
 * Generated styleable attribute arrays and indices; keep these in step with the resource table.
 */
public final class Styleables {
    public static final int[] playerAttrs = R.styleable.CalvaRixUiFragment;
    /**
     * Indices into playerAttrs, for reading a TypedArray obtained with that array.
     */
    public static final int exitFullscreenOnBackAttr = R.styleable.CalvaRixUiFragment_exitFullscreenOnBack;
    public static final int showControlsAttr = R.styleable.CalvaRixUiFragment_showControls;
}
