/*
 * A named list of entries that ExtendedMessageCodec writes under its own type tag, as the list
 * [name, entries].
 */
package unnamed

data class EncodedRecord(val name: String?, val entries: List<Any?>) {
    fun toList(): List<Any?> = listOf(name, entries)

    override fun equals(other: Any?): Boolean =
        other is EncodedRecord && DeepUtils.deepEquals(toList(), other.toList())

    override fun hashCode(): Int = name.hashCode()

    companion object {
        fun fromList(list: List<*>): EncodedRecord = EncodedRecord(list[0] as String?, list[1] as List<*>)
    }
}
