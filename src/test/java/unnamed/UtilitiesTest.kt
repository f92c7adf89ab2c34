/*
 * Exercises three helpers. The first is the enumEntries list built over an enum's values,
 * including its Java serialization. The second is ExtendedMessageCodec's round trips of
 * EncodedRecord, EncodedEntry and plain values. The third is DeepUtils' content equality and its
 * exception description. Codec checks go through encodeMessage and then decodeMessage, so any
 * extra tags are both written and read back.
 */
package unnamed

import app.enums.enumEntries
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    enum class Size { S, M, L }

    private val codec = ExtendedMessageCodec()

    private fun roundTrip(value: Any?) = codec.decodeMessage(codec.encodeMessage(value))

    @Test
    fun enumEntriesIndexByOrdinalAndSerializeThroughTheProxy() {
        // Size holds S, M and L at ordinals 0, 1 and 2, so index 1 is M, the last entry is L and
        // indexOf(L) is 2.
        val entries = enumEntries(Size.values())
        assertEquals(listOf(Size.M, Size.L), listOf(entries[1], entries.last()))
        assertEquals(2, entries.indexOf(Size.L))
        assertTrue(entries.contains(Size.S))
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(entries) } }.toByteArray()
        assertEquals(entries, ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() })
        // Calling the list's private readObject directly must fail with InvalidObjectException.
        // Method.invoke wraps that exception, hence the check on its cause.
        val field = Class.forName("app.enums.EnumEntriesList").getDeclaredMethod("readObject", ObjectInputStream::class.java)
        field.isAccessible = true
        val thrown = runCatching { field.invoke(entries, null) }.exceptionOrNull()?.cause
        assertTrue(thrown is InvalidObjectException)
    }

    @Test
    fun codecCarriesNestedRecordsAndEntries() {
        val record = EncodedRecord("r", listOf(EncodedEntry("bytes", byteArrayOf(1, 2)), EncodedEntry("inner", EncodedRecord("i", listOf()))))
        assertEquals(record, roundTrip(record))
        // Int 1 and Long 2 must come back as their own types, since a boxed Integer never equals a
        // Long and the map comparison would fail.
        assertEquals(mapOf("a" to listOf(1, 2L, 3.5, true, null)), roundTrip(mapOf("a" to listOf(1, 2L, 3.5, true, null))))
    }

    @Test
    fun codecGivesNullForANonListAfterItsTags() {
        // Tags 129 and 130 lie above the base codec's own tags. When either is followed by an
        // encoded string instead of a list, decoding must give null rather than throw.
        for (tag in listOf(129, 130)) {
            val message = codec.encodeMessage("text")!!
            // The array is one byte longer than the message, so the tag fills byte 0 and the
            // encoded string is copied in after it.
            val bytes = ByteArray(message.remaining() + 1).also { it[0] = tag.toByte(); message.get(it, 1, it.size - 1) }
            assertNull(codec.decodeMessage(ByteBuffer.wrap(bytes)))
        }
    }

    @Test
    fun deepEqualsComparesContentsAndDescribeExceptionNamesTheCause() {
        // Nested arrays, and maps holding arrays, compare by content.
        assertTrue(DeepUtils.deepEquals(arrayOf(intArrayOf(1), mapOf("k" to byteArrayOf(2))), arrayOf(intArrayOf(1), mapOf("k" to byteArrayOf(2)))))
        assertFalse(DeepUtils.deepEquals(mapOf("a" to null), mapOf("b" to null)))
        assertFalse(DeepUtils.deepEquals(listOf(longArrayOf(1)), listOf(longArrayOf(2))))
        // EncodedEntry's equality also compares array contents, so different doubles make the
        // entries unequal.
        assertFalse(EncodedEntry("k", doubleArrayOf(1.0)) == EncodedEntry("k", doubleArrayOf(2.0)))
        val description = DeepUtils.describeException(IllegalStateException("outer", RuntimeException("inner")))
        assertEquals("IllegalStateException", description[0])
        assertEquals("java.lang.IllegalStateException: outer", description[1])
        // The third element starts with the cause's class and message, followed by its stack
        // trace.
        assertTrue(description[2].startsWith("Cause: java.lang.RuntimeException: inner, Stacktrace: "))
    }
}
