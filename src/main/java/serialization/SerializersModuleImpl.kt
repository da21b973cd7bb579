/*
 * Holds serializer registrations in maps keyed by class: contextual serializers, concrete
 * serializers per polymorphic base, and default providers per base for each direction. Lookups use
 * these maps, and collectInto replays every registration into another ModuleCollector. Lookup is
 * by exact class, so a subclass that is not registered itself does not match its parent's entry.
 */
package serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlin.reflect.KClass

/**
 * The module that registrations made through [ModuleCollector] are collected into, and looked up from.
 */
@Suppress("UNCHECKED_CAST")
class SerializersModuleImpl : SerializersModuleBuilder(), ModuleCollector {
    /**
     * Each entry holds either one serializer or a factory that builds one from the serializers of
     * the type arguments.
     */
    private val contextualProviders = HashMap<KClass<*>, ContextualProvider>()
    /**
     * The polymorphic serializers are indexed by concrete class for serializing, while the next
     * map indexes the same serializers by serial name for deserializing.
     */
    private val polymorphicSerializers = HashMap<KClass<*>, MutableMap<KClass<*>, KSerializer<*>>>()
    private val polymorphicNamedSerializers = HashMap<KClass<*>, MutableMap<String, KSerializer<*>>>()
    private val defaultSerializerProviders = HashMap<KClass<*>, (Any) -> SerializationStrategy<*>?>()
    private val defaultDeserializerProviders = HashMap<KClass<*>, (String?) -> DeserializationStrategy<*>?>()

    override fun <T : Any> contextual(kClass: KClass<T>, serializer: KSerializer<T>) {
        contextualProviders[kClass] = ContextualProvider.Direct(serializer)
    }

    override fun <T : Any> contextualFactory(
        kClass: KClass<T>,
        provider: (List<KSerializer<*>>) -> KSerializer<*>
    ) {
        contextualProviders[kClass] = ContextualProvider.Deferred(provider)
    }

    override fun <Base : Any, Sub : Base> registerPolymorphicSerializer(
        baseClass: KClass<Base>,
        concreteClass: KClass<Sub>,
        serializer: KSerializer<Sub>
    ) {
        // The two maps are filled together. Registering a concrete class again replaces its entry.
        // If two subclasses share a serial name, both stay in the class map, but only the later
        // one is kept in the name map.
        polymorphicSerializers.getOrPut(baseClass) { HashMap() }[concreteClass] = serializer
        polymorphicNamedSerializers.getOrPut(baseClass) { HashMap() }[serializer.descriptor.serialName] = serializer
    }

    override fun <Base : Any> polymorphicDefaultSerializer(
        baseClass: KClass<Base>,
        defaultSerializerProvider: (value: Base) -> SerializationStrategy<Base>?
    ) {
        // This unchecked widening holds because getPolymorphic calls the provider only after
        // checking that the value is an instance of the base class.
        defaultSerializerProviders[baseClass] = defaultSerializerProvider as (Any) -> SerializationStrategy<*>?
    }

    override fun <Base : Any> polymorphicDefaultDeserializer(
        baseClass: KClass<Base>,
        defaultDeserializerProvider: (className: String?) -> DeserializationStrategy<Base>?
    ) {
        defaultDeserializerProviders[baseClass] = defaultDeserializerProvider
    }

    /**
     * Replays the registrations in this order: contextual entries, then concrete polymorphic
     * serializers, then default serializers, then default deserializers. The name map needs no
     * replay, because each registerPolymorphicSerializer call on the collector rebuilds it.
     */
    override fun collectInto(collector: ModuleCollector) {
        for ((kClass, provider) in contextualProviders) {
            when (provider) {
                is ContextualProvider.Direct ->
                    collector.contextual(kClass as KClass<Any>, provider.serializer as KSerializer<Any>)
                is ContextualProvider.Deferred -> collector.contextualFactory(kClass as KClass<Any>, provider.factory)
            }
        }
        for ((baseClass, serializers) in polymorphicSerializers) {
            for ((concreteClass, serializer) in serializers) {
                collector.registerPolymorphicSerializer(
                    baseClass as KClass<Any>, concreteClass as KClass<Any>, serializer as KSerializer<Any>
                )
            }
        }
        for ((baseClass, provider) in defaultSerializerProviders) {
            collector.polymorphicDefaultSerializer(baseClass as KClass<Any>, provider as (Any) -> SerializationStrategy<Any>?)
        }
        for ((baseClass, provider) in defaultDeserializerProviders) {
            collector.polymorphicDefaultDeserializer(baseClass as KClass<Any>, provider as (String?) -> DeserializationStrategy<Any>?)
        }
    }

    /**
     * A missing class gives null. Any type-argument serializers are passed on to the stored
     * provider.
     */
    override fun <T : Any> getContextual(
        kClass: KClass<T>,
        typeArgumentsSerializers: List<KSerializer<*>>
    ): KSerializer<T>? = contextualProviders[kClass]?.provide(typeArgumentsSerializers) as KSerializer<T>?

    override fun <T : Any> findPolymorphicDeserializer(
        klass: KClass<in T>,
        serializedClassName: String?
    ): DeserializationStrategy<T>? =
        (polymorphicNamedSerializers[klass]?.get(serializedClassName) as DeserializationStrategy<T>?)
            ?: defaultDeserializerProviders[klass]?.invoke(serializedClassName) as DeserializationStrategy<T>?

    override fun <T : Any> getPolymorphic(baseClass: KClass<in T>, value: T): SerializationStrategy<T>? {
        // A value outside the base class gives null here, before the provider cast can be misused.
        if (!baseClass.isInstance(value)) return null
        // The lookup uses the runtime class of the value, so an unregistered subclass falls
        // through to the default provider, or to null if there is none.
        return (polymorphicSerializers[baseClass]?.get(value::class) as SerializationStrategy<T>?)
            ?: defaultSerializerProviders[baseClass]?.invoke(value) as SerializationStrategy<T>?
    }
}
