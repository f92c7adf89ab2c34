/*
 * Reads and chooses the accounts of contacts through their raw contacts. A raw contact without an
 * account type and name belongs to the device's local account and adds no account.
 */
package contacts

import account.AccountData
import android.content.ContentResolver
import android.provider.ContactsContract.RawContacts
import common.ContactsBridge
import common.CursorReader

object AccountProvider {
    /** Calls [row] with each raw contact of [contactIds] that [extra] (with its arguments) selects. */
    private fun forEachRawContact(
        resolver: ContentResolver,
        contactIds: List<String>,
        extra: String? = null,
        extraArgs: List<String> = emptyList(),
        row: (contactId: String, rawId: String, account: AccountData?) -> Unit,
    ) = ContactsBridge.forEachBatch(contactIds) { batch ->
        val selection = listOfNotNull("${RawContacts.CONTACT_ID} IN (${batch.joinToString(",") { "?" }})", extra).joinToString(" AND ")
        resolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME),
            selection,
            (batch + extraArgs).toTypedArray(),
            RawContacts._ID,
        )?.use { cursor ->
            with(CursorReader) {
                while (cursor.moveToNext()) {
                    val type = cursor.stringOrNull(RawContacts.ACCOUNT_TYPE)
                    val name = cursor.stringOrNull(RawContacts.ACCOUNT_NAME)
                    val account = if (type != null && name != null) AccountData(type, name) else null
                    row(cursor.stringOrDefault(RawContacts.CONTACT_ID, ""), cursor.stringOrDefault(RawContacts._ID, ""), account)
                }
            }
        }
    }

    fun accountsByContact(resolver: ContentResolver, contactIds: List<String>): Map<String, List<AccountData>> {
        val accounts = linkedMapOf<String, MutableSet<AccountData>>()
        forEachRawContact(resolver, contactIds) { contactId, _, account ->
            if (account != null) accounts.getOrPut(contactId) { linkedSetOf() } += account
        }
        return accounts.mapValues { it.value.toList() }
    }

    fun accountsOf(resolver: ContentResolver, contactId: String): List<AccountData> =
        accountsByContact(resolver, listOf(contactId))[contactId] ?: emptyList()

    fun contactIdsInAccount(resolver: ContentResolver, account: AccountData, contactIds: List<String>): List<String> {
        val ids = linkedSetOf<String>()
        forEachRawContact(resolver, contactIds, "${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?", listOf(account.type, account.name)) { contactId, _, _ ->
            ids += contactId
        }
        return ids.toList()
    }
}
