package app.player;

/**
 * Callback for a picked entry; the content, its position and the sheet's view type, which may be
 * null.
 */
public interface SelectionListener {
    void onItemSelected(Object content, int position, Integer viewType);
}
