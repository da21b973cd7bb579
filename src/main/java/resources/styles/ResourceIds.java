package resources.styles;

import com.ralronia.aegis.R;

/**
 * Generated string and integer resource ids; keep these in step with the resource table.
 */
public final class ResourceIds {
    public static final int noMediaText = R.string.no_media_text;
    public static final int selectTrackHint = R.string.select_track_hint;
    /**
     * Ids of integer resources, not the step values; read them through Resources.getInteger.
     */
    public static final int seekStep1 = R.integer.seek_step_1;
    public static final int seekStep2 = R.integer.seek_step_2;
    public static final int seekStep3 = R.integer.seek_step_3;
    public static final int seekStep4 = R.integer.seek_step_4;
    public static final int seekStep5 = R.integer.seek_step_5;
    public static final int seekStep6 = R.integer.seek_step_6;
}
