/*
 * Reads and chooses the accounts of contacts through their raw contacts. A raw contact without an
 * account type and name belongs to the device's local account and adds no account.
 */
package contacts

import account.AccountData
import android.content.ContentResolver
import android.provider.ContactsContract.RawContacts
import android.provider.ContactsContract.Settings
import common.ContactsBridge
import common.CursorReader
import model.ContactInfo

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

    /** The first account of the provider's settings; null means the device's local account. */
    fun defaultAccount(resolver: ContentResolver): AccountData? =
        resolver.query(Settings.CONTENT_URI, arrayOf(Settings.ACCOUNT_TYPE, Settings.ACCOUNT_NAME), null, null, null)?.use { cursor ->
            with(CursorReader) {
                while (cursor.moveToNext()) {
                    val type = cursor.stringOrNull(Settings.ACCOUNT_TYPE) ?: continue
                    val name = cursor.stringOrNull(Settings.ACCOUNT_NAME) ?: continue
                    return AccountData(type, name)
                }
            }
            null
        }

    fun getRawContacts(resolver: ContentResolver, contactId: String): List<String> =
        getRawContactsByIds(resolver, listOf(contactId))[contactId] ?: emptyList()

    /** The raw contact ids of each contact id that has any. */
    fun getRawContactsByIds(resolver: ContentResolver, contactIds: List<String>): Map<String, List<String>> {
        val rawIds = linkedMapOf<String, MutableList<String>>()
        forEachRawContact(resolver, contactIds) { contactId, rawId, _ -> rawIds.getOrPut(contactId) { mutableListOf() } += rawId }
        return rawIds
    }

    /**
     * The contact's only raw contact, else the one in the account that [account] gives, else the
     * first; [account] runs only when there is a choice.
     */
    fun resolveRawContactId(
        resolver: ContentResolver,
        contact: ContactInfo,
        contactId: String,
        rawContactIds: List<String>,
        account: () -> AccountData?,
    ): Long {
        if (rawContactIds.size == 1) return rawContactIds[0].toLong()
        val wanted = account() ?: return rawContactIds[0].toLong()
        var match: String? = null
        forEachRawContact(resolver, listOf(contactId)) { _, rawId, rawAccount ->
            if (match == null && rawAccount == wanted && rawId in rawContactIds) match = rawId
        }
        return (match ?: rawContactIds[0]).toLong()
    }
}
