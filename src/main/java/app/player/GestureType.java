/*
 * Ranks touch gesture kinds by a fixed priority, from seek (3) down to none (0), and prints each
 * one by its display label.
 */
package app.player;

public enum GestureType {
    SEEK("Seek", 3), SEARCH("Search", 2), CLICK("Click", 1), DEFAULT("None", 0);
    private final String label;
    private final int priority;

    GestureType(String label, int priority) {
        this.label = label;
        this.priority = priority;
    }

    public int compareByPriority(GestureType o) {
        return Integer.compare(this.priority, o.priority);
    }

    @Override
    public String toString() {
        return label;
    }
}
