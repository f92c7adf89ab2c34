/*
 * An account that raw contacts belong to, by type and name, as the method channel carries it.
 */
package account

data class AccountData(val type: String, val name: String) {
    fun toMap(): Map<String, Any?> = mapOf("type" to type, "name" to name)

    companion object {
        /** Null unless both the type and the name are strings. */
        fun fromMap(map: Map<*, *>?): AccountData? {
            val type = map?.get("type") as? String ?: return null
            val name = map["name"] as? String ?: return null
            return AccountData(type, name)
        }
    }
}
