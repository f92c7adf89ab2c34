/*
 * Identifies one raw contact of a contact: its row id, its sync source id and its account.
 */
package model

import account.AccountData

data class IdentifierEntry(val rawId: String?, val sourceId: String?, val account: AccountData?) {
    fun toMap(): Map<String, Any?> = mapOf("rawId" to rawId, "sourceId" to sourceId, "account" to account?.toMap())
}
