/*
 * Re-exports the generated R.style.FullScreenStyle value as a static field.
 */
package resources.styles;

import com.ralronia.aegis.R;

public final class StyleIds {
    public static final int fullScreenStyle = R.style.FullScreenStyle;
}
