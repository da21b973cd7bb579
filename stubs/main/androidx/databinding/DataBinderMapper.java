package androidx.databinding;

/**
 * Stand-in for the data-binding runtime's mapper base class (androidx.databinding:databinding-runtime
 * is not served from Maven Central): the type the generated DataBinderMapperImpl extends, with none
 * of the runtime's lookups, as the library binds no layouts through it.
 */
public abstract class DataBinderMapper {
}
