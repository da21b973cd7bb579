package resources.styles;

import com.ralronia.aegis.R;

/**
 * Generated drawable resource ids; keep these in step with the resource table.
 */
public final class Drawables {
    public static final int saveOfflineIcon = R.drawable.ic_save_offline;
    public static final int savedOfflineIcon = R.drawable.ic_saved_offline;
    public static final int sheetBackground = R.drawable.sheet_background;
    public static final int dialogBackground = R.drawable.dialog_background;
    public static final int chapterIcon = R.drawable.ic_chapter;
    public static final int marker = R.drawable.chapter_marker;
}
