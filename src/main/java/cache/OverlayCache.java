package cache;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The re-verification strings the licence server sent with the keys of this process's playbacks;
 * cleared when the server revokes them.
 */
public final class OverlayCache {

    private static final OverlayCache instance = new OverlayCache();

    /**
     * A synchronized, insertion-ordered set: a repeated entry is stored once, and entries may be
     * added and cleared from different threads.
     */
    private final Set<String> entries = Collections.synchronizedSet(new LinkedHashSet<>());

    private OverlayCache() {
    }

    public static OverlayCache getInstance() {
        return instance;
    }

    public void put(String entry) {
        entries.add(entry);
    }

    public void clear() {
        entries.clear();
    }
}
