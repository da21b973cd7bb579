package resources;

import com.ralronia.aegis.R;

/**
 * Generated layout resource ids; keep these in step with the resource table.
 */
public final class Layouts {
    /**
     * A renamed or removed layout fails the build here rather than at each caller.
     */
    public static final int playerLayout = R.layout.player_layout;
    public static final int castConnectView = R.layout.cast_connect_view;
    public static final int controlView = R.layout.control_view;
}
