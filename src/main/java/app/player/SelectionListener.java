package app.player;

/**
 * Callback for a picked entry; the content, its position and an id that may be null.
 */
public interface SelectionListener {
    void onItemSelected(Object content, int position, Integer id);
}
