/*
 * Builds the selections of the loader's queries; every value goes in as a ? argument.
 */
package contacts

import account.AccountData
import android.content.ContentResolver
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

object SelectionBuilder {
    /**
     * Clauses are joined with AND; with no clauses the selection is null and with no args the
     * array is null, so a query built from it reads every row.
     */
    class Selection(private val clauses: List<String>, private val args: List<String>) {
        fun selection(): String? = clauses.joinToString(" AND ").ifEmpty { null }

        fun selectionArgs(): Array<String>? = args.takeIf { it.isNotEmpty() }?.toTypedArray()
    }

    /**
     * One ? per value, comma separated: three ids give ?,?,?.
     */
    private fun placeholders(values: Collection<String>) = values.joinToString(",") { "?" }

    /** Null ids: no restriction. */
    fun forContactIds(ids: List<String>?): Selection =
        if (ids == null) Selection(emptyList(), emptyList())
        else Selection(listOf("${Contacts._ID} IN (${placeholders(ids)})"), ids)

    /**
     * Each non-null filter adds its clause and its args in the same order, keeping each ? in step
     * with its value; the MIME type clause always comes last. For contactId 5 and one phone MIME
     * type the selection is contact_id = ? AND mimetype IN (?) with args 5 and that type.
     */
    fun forDataRows(
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<String>?,
        account: AccountData?,
        mimeTypes: Set<String>,
        resolver: ContentResolver,
    ): Selection {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()
        contactId?.let { clauses += "${Data.CONTACT_ID} = ?"; args += it }
        contactIds?.let { clauses += "${Data.CONTACT_ID} IN (${placeholders(it)})"; args += it }
        rawContactIds?.let { clauses += "${Data.RAW_CONTACT_ID} IN (${placeholders(it)})"; args += it }
        account?.let {
            clauses += "${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?"
            args += listOf(it.type, it.name)
        }
        clauses += "${Data.MIMETYPE} IN (${placeholders(mimeTypes)})"
        args += mimeTypes
        return Selection(clauses, args)
    }
}
