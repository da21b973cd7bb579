package app.collections;

import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * A list of the constants of an enum type.
 */
public interface EnumList<E extends Enum<E>> extends List<E>, KMappedMarker {
}
