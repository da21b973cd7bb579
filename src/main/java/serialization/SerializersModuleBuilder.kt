/*
 * Declares lookups over registered contextual and polymorphic serializers, and collectInto replays
 * those registrations into a ModuleCollector.
 */
package serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlin.reflect.KClass

/**
 * Looks up registered contextual and polymorphic serializers.
 */
sealed class SerializersModuleBuilder {
    abstract fun collectInto(collector: ModuleCollector)

    /**
     * The result is nullable, and classes without type arguments can rely on the empty-list
     * default.
     */
    abstract fun <T : Any> getContextual(
        kClass: KClass<T>,
        typeArgumentsSerializers: List<KSerializer<*>> = emptyList()
    ): KSerializer<T>?

    abstract fun <T : Any> findPolymorphicDeserializer(
        klass: KClass<in T>,
        serializedClassName: String?
    ): DeserializationStrategy<T>?

    abstract fun <T : Any> getPolymorphic(
        baseClass: KClass<in T>,
        value: T
    ): SerializationStrategy<T>?
}
