/*
 * Tests the lookups of SerializersModuleImpl. It covers contextual serializers, found by class or
 * through a factory fed the type arguments' serializers, and polymorphic serializers, found by
 * value or by serial name. It also covers the defaults used when nothing is registered, and
 * collectInto copying registrations into another module.
 */
package serialization

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertEquals
import org.junit.Test

class SerializersModuleTest {

    @Test
    fun registeredContextualAndPolymorphicSerializersAreFound() {
        val module = SerializersModuleImpl()
        module.contextual(String::class, String.serializer())
        // The factory gets the serializers of the type arguments, so List with Long's serializer
        // yields a list-of-Long serializer.
        module.contextualFactory(List::class) { args -> ListSerializer(args[0]) }
        module.registerPolymorphicSerializer(Any::class, Int::class, Int.serializer())

        assertSame(String.serializer(), module.getContextual(String::class))
        assertEquals(
            ListSerializer(Long.serializer()).descriptor,
            module.getContextual(List::class, listOf(Long.serializer()))!!.descriptor
        )
        // 5 is an Int, which is registered under Any, so its serializer is found from the value;
        // the deserializer is found from the Int serializer's serial name.
        assertSame(Int.serializer(), module.getPolymorphic(Any::class, 5))
        assertSame(Int.serializer(), module.findPolymorphicDeserializer(Any::class, "kotlin.Int"))
    }

    @Test
    fun unknownLookupsFallBackToTheDefaultsOrNull() {
        val module = SerializersModuleImpl()
        assertNull(module.getContextual(String::class))
        module.registerPolymorphicSerializer(Any::class, Int::class, Int.serializer())
        // A String value has no subclass entry and no default exists yet, so the lookup gives
        // null.
        assertNull(module.getPolymorphic(Any::class, "not registered"))
        assertNull(module.findPolymorphicDeserializer(Any::class, "kotlin.String"))

        module.polymorphicDefaultSerializer(Any::class) { String.serializer() as kotlinx.serialization.SerializationStrategy<Any> }
        // The default deserializer gets the serial name, which may be null; here it answers only
        // for null.
        module.polymorphicDefaultDeserializer(Any::class) { name -> if (name == null) Boolean.serializer() else null }
        assertSame(String.serializer(), module.getPolymorphic(Any::class, "not registered"))
        assertSame(Boolean.serializer(), module.findPolymorphicDeserializer(Any::class, null))
        // The default gives null for any non-null name, so an unregistered name still finds
        // nothing.
        assertNull(module.findPolymorphicDeserializer(Any::class, "kotlin.String"))
    }

    @Test
    fun collectIntoHandsEveryRegistrationOn() {
        val module = SerializersModuleImpl()
        module.contextual(String::class, String.serializer())
        module.contextualFactory(List::class) { args -> ListSerializer(args[0]) }
        module.registerPolymorphicSerializer(Any::class, Int::class, Int.serializer())
        module.polymorphicDefaultDeserializer(Any::class) { Boolean.serializer() }

        val copy = SerializersModuleImpl()
        module.collectInto(copy)

        assertSame(String.serializer(), copy.getContextual(String::class))
        assertEquals(ListSerializer(Int.serializer()).descriptor, copy.getContextual(List::class, listOf(Int.serializer()))!!.descriptor)
        assertSame(Int.serializer(), copy.findPolymorphicDeserializer(Any::class, "kotlin.Int"))
        // The copied default deserializer answers for a name that was never registered.
        assertSame(Boolean.serializer(), copy.findPolymorphicDeserializer(Any::class, "other"))
    }
}
