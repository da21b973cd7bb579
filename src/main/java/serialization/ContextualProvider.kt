/*
 * Supplies the serializer for a contextual type. Direct returns one fixed serializer and ignores
 * the type arguments, while Deferred builds a serializer from the type-argument serializers on
 * every call.
 */
package serialization

import kotlinx.serialization.KSerializer

/**
 * [ContextualProvider] represents logic that takes type arguments serializers and returns a requested serializer.
 */
internal sealed class ContextualProvider {
    class Direct(val serializer: KSerializer<*>) : ContextualProvider() {
        override fun provide(typeArgumentsSerializers: List<KSerializer<*>>): KSerializer<*> {
            return serializer
        }

        /**
         * Two Direct providers are equal when their serializers are equal. Deferred keeps identity
         * equality, so two separate Deferred instances never compare equal.
         */
        override fun equals(other: Any?): Boolean {
            return other is Direct && other.serializer == serializer
        }

        override fun hashCode(): Int {
            return serializer.hashCode()
        }
    }

    class Deferred(val factory: (typeArgumentsSerializers: List<KSerializer<*>>) -> KSerializer<*>) :
        ContextualProvider() {
        override fun provide(typeArgumentsSerializers: List<KSerializer<*>>): KSerializer<*> {
            return factory(typeArgumentsSerializers)
        }
    }

    abstract fun provide(typeArgumentsSerializers: List<KSerializer<*>>): KSerializer<*>
}
