/*
 * Immutable value holding a media's type, id, title, description and duration in milliseconds.
 * Equality and hashing both use all five fields. Two items built separately from the same data
 * therefore match as map keys and in contains checks.
 */
package app.player2;

import java.util.Objects;

/**
 * The media a playback or download is about: its type, id, title, description and duration in
 * milliseconds.
 */
public final class MediaItem {
    public final int type;
    public final String mediaId;
    public final String title;
    public final String description;
    public final long duration;

    public MediaItem(int type, String mediaId, String title, String description, long duration) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItem)) return false;
        MediaItem that = (MediaItem) o;
        // Strings compare with Objects.equals, so two null ids or titles count as equal; type and
        // duration compare by value.
        return type == that.type && duration == that.duration && Objects.equals(mediaId, that.mediaId)
                && Objects.equals(title, that.title) && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, mediaId, title, description, duration);
    }
}
