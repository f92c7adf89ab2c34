/*
 * Adds two custom type tags to the parent codec. On write, EncodedRecord is tagged 129 and
 * EncodedEntry 130, each followed by its toList() form. On read, those tags are rebuilt through
 * fromList, and every other tag or value goes to the superclass.
 */
package unnamed

import c3.o_2

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

open class ExtendedMessageCodec : o_2() {
    /**
     * If the value read after the tag is not a List, the as? cast gives null, so the result is
     * null rather than an exception.
     */
    override fun g(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            (-127).toByte() -> {
                // Custom type 129 = EncodedRecord
                (f(buffer) as? List<*>)?.let { EncodedRecord.fromList(it) }
            }
            (-126).toByte() -> {
                // Custom type 130 = EncodedEntry
                (f(buffer) as? List<*>)?.let { EncodedEntry.fromList(it) }
            }
            else -> super.g(type, buffer)
        }
    }

    override fun p(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is EncodedRecord -> {
                stream.write(129) // Type 129
                // Recursing through p means list elements get the same dispatch, so nested custom
                // values keep their own tags.
                p(stream, value.toList())
            }
            is EncodedEntry -> {
                stream.write(130) // Type 130
                p(stream, value.toList())
            }
            else -> super.p(stream, value)
        }
    }
}
