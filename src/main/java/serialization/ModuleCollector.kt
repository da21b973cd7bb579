/*
 * Receives each contextual and polymorphic serializer that a module registers, through one
 * callback per registration.
 */
package serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlin.reflect.KClass

/**
 * Collector interface that allows registering its contents.
 */
interface ModuleCollector {
    fun <Base : Any> polymorphicDefaultSerializer(
        baseClass: KClass<Base>,
        defaultSerializerProvider: (value: Base) -> SerializationStrategy<Base>?
    )

    fun <Base : Any, Sub : Base> registerPolymorphicSerializer(
        baseClass: KClass<Base>,
        concreteClass: KClass<Sub>,
        serializer: KSerializer<Sub>
    )

    fun <T : Any> contextualFactory(
        kClass: KClass<T>,
        provider: (List<KSerializer<*>>) -> KSerializer<*>
    )

    /**
     * Wraps the fixed serializer in a factory that ignores the type-argument serializers, so the
     * provider always yields the same serializer.
     */
    fun <T : Any> contextual(kClass: KClass<T>, serializer: KSerializer<T>) {
        contextualFactory(kClass) { serializer }
    }

    /**
     * The provider gets the class name read from the input, which may be null, and it may return
     * null.
     */
    fun <Base : Any> polymorphicDefaultDeserializer(
        baseClass: KClass<Base>,
        defaultDeserializerProvider: (className: String?) -> DeserializationStrategy<Base>?
    )
}
