/*
 * Example of the utilities: enum entries, the extended message codec and DeepUtils.
 * Run: mvn -q test -Dtest=UtilitiesExample
 */
package examples

import app.enums.enumEntries
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.DeepUtils
import unnamed.EncodedEntry
import unnamed.EncodedRecord
import unnamed.ExtendedMessageCodec

@RunWith(RobolectricTestRunner::class)
class UtilitiesExample {
    enum class Day { MONDAY, TUESDAY, WEDNESDAY }

    @Test
    fun run() {
        // enumEntries exposes Day's constants as a List, so get(1) is TUESDAY and indexOf(TUESDAY)
        // is 1.
        val days = enumEntries(Day.values())
        println("entries: $days, get(1): ${days[1]}, contains WEDNESDAY: ${days.contains(Day.WEDNESDAY)}, indexOf TUESDAY: ${days.indexOf(Day.TUESDAY)}")
        // Writing the list with an ObjectOutputStream requires it to be Serializable; the
        // read-back copy is then compared with the original using list equality.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(days) } }.toByteArray()
        val readBack = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
        println("serialized and read back: $readBack, equal: ${readBack == days}")

        val record = EncodedRecord("camera", listOf(EncodedEntry("name", "Front door"), EncodedEntry("key", byteArrayOf(1, 2, 3))))
        val codec = ExtendedMessageCodec()
        // The record is encoded and then decoded; its byte-array entry checks that raw bytes
        // survive the round trip.
        val decoded = codec.decodeMessage(codec.encodeMessage(record))
        println("record decoded: $decoded, equal to the original: ${decoded == record}")

        val error = IllegalStateException("outer", IllegalArgumentException("inner"))
        // describeException returns several strings, and only the first line of each is printed.
        DeepUtils.describeException(error).forEach { println(it.lineSequence().first()) }
    }
}
