/*
 * Adds two custom type tags to the parent codec. On write, EncodedRecord is tagged 129 and
 * EncodedEntry 130, each followed by its toList() form. On read, those tags are rebuilt through
 * fromList, and every other tag or value goes to the superclass.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

open class ExtendedMessageCodec : StandardMessageCodec() {
    /**
     * If the value read after the tag is not a List, the as? cast gives null, so the result is
     * null rather than an exception.
     */
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            (-127).toByte() -> {
                // Custom type 129 = EncodedRecord
                (readValue(buffer) as? List<*>)?.let { EncodedRecord.fromList(it) }
            }
            (-126).toByte() -> {
                // Custom type 130 = EncodedEntry
                (readValue(buffer) as? List<*>)?.let { EncodedEntry.fromList(it) }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is EncodedRecord -> {
                stream.write(129) // Type 129
                // Recursing through writeValue means list elements get the same dispatch, so nested
                // custom values keep their own tags.
                writeValue(stream, value.toList())
            }
            is EncodedEntry -> {
                stream.write(130) // Type 130
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}
