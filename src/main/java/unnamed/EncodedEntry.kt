/*
 * One key and value pair that ExtendedMessageCodec writes under its own type tag, as the list
 * [key, value].
 */
package unnamed

data class EncodedEntry(val key: String?, val value: Any?) {
    fun toList(): List<Any?> = listOf(key, value)

    override fun equals(other: Any?): Boolean =
        other is EncodedEntry && DeepUtils.deepEquals(toList(), other.toList())

    override fun hashCode(): Int = key.hashCode()

    companion object {
        fun fromList(list: List<*>): EncodedEntry = EncodedEntry(list[0] as String?, list[1])
    }
}
