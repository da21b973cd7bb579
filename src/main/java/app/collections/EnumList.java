package app.collections;

import java.util.List;

import app.markers.CollectionMarker;

/**
 * A list of the constants of an enum type.
 */
public interface EnumList<E extends Enum<E>> extends List<E>, CollectionMarker {
}
