/*
 * Serialization proxy that records only the enum's class, taken from the array's component type.
 * When read back, it rebuilds the list from that class's constants through enumEntries.
 */
package app.enums

import java.io.Serializable

internal class EnumEntriesSerialized<E : Enum<E>>(entries: Array<E>) : Serializable {
    private val enumClass: Class<E> = @Suppress("UNCHECKED_CAST") (entries::class.java.componentType!!
        as Class<E>)

    private fun readResolve(): Any {
        val enumConstants = enumClass.enumConstants
        return enumEntries(enumConstants)
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
