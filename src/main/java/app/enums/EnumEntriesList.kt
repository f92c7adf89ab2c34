/*
 * Presents an enum's constants array as a read-only List that also implements EnumEntries.
 * contains and indexOf use the element's ordinal, so each check takes constant time instead of a
 * scan. Java serialization writes an EnumEntriesSerialized proxy in place of the list and refuses
 * to read the list directly.
 */
package app.enums

import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.Serializable

internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>(), EnumEntries<E>,
    Serializable {
    override fun contains(element: E): Boolean {
        // An enum's ordinal is its index in the entries
        val ordinal = element.ordinal
        return ordinal in entries.indices && entries[ordinal] == element
    }

    override val size: Int
        get() = entries.size

    override fun get(index: Int): E {
        // Check the index first so an invalid one gives IndexOutOfBoundsException
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("Index $index out of bounds for size ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: E): Int {
        // An enum's ordinal is its index in the entries
        val ordinal = element.ordinal
        // getOrNull returns null for an ordinal past the end, so the result is -1 instead of an
        // exception.
        return if (entries.getOrNull(ordinal) == element) ordinal
        else -1
    }

    /**
     * Each element sits at exactly one index, its ordinal, so the first and last index are the
     * same.
     */
    override fun lastIndexOf(element: E): Int = indexOf(element)

    /**
     * Serialization writes the proxy instead of this object, so the array itself is never written.
     */
    private fun writeReplace(): Any = EnumEntriesSerialized(entries)

    /**
     * Any stream that holds this class directly is rejected; only the proxy path can produce an
     * instance.
     */
    private fun readObject(stream: ObjectInputStream): Unit =
        throw InvalidObjectException("Deserialization is supported via proxy only")
}
