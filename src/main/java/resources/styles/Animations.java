package resources.styles;

import com.ralronia.aegis.R;

/**
 * Generated animation resource ids; keep these in step with the resource table.
 */
public final class Animations {
    public static final int seekForward = R.anim.seek_forward;
    public static final int seekRewind = R.anim.seek_rewind;
}
