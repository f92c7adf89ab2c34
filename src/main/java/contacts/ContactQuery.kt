/*
 * Turns contact filters into lists of contact ID strings by querying the Android contacts
 * provider. findContacts picks one filter and hands it to a queryBy method. Each queryBy method
 * builds a URI, projection and selection for its table and passes them to queryContactIds, which
 * runs the query and collects the ID column. The object holds no state, so calls may come in any
 * order.
 */
package contacts

import android.content.ContentResolver
import android.net.Uri
import android.provider.ContactsContract

object ContactQuery {

    /** Returns the bind placeholder used for one group ID in an SQL IN clause. */
    private fun maskGroupId(gid: String): String {
        return "?"
    }

    /** Returns the bind placeholder used for one contact ID in an SQL IN clause. */
    private fun maskContactId(cid: String): String {
        return "?"
    }

    /**
     * Only the first non-null key in the order id, name, phone, email, group is used, and the rest
     * are ignored. A null map gives a ContactResult with null IDs, as does a map with none of
     * these keys.
     */
    fun findContacts(
        contentResolver: ContentResolver,
        filters: Map<String, Any?>?,
    ): ContactResult {
        if (filters == null) return ContactResult(null)

        var ids: List<String>? = null

        if (filters["id"] != null) {
            // The safe cast yields null when the id value is not a List, so no lookup is done.
            ids = filters["id"] as? List<String>
        } else if (filters["name"] != null) {
            ids = queryByName(
                contentResolver,
                filters["name"] as String
            )
        } else if (filters["phone"] != null) {
            ids = queryByPhone(
                contentResolver,
                filters["phone"] as String
            )
        } else if (filters["email"] != null) {
            ids = queryByEmail(
                contentResolver,
                filters["email"] as String
            )
        } else if (filters["group"] != null) {
            // The single group value is wrapped in a list, and null contact IDs leave the search
            // unrestricted by contact.
            ids = queryByGroups(
                contentResolver,
                listOf(filters["group"] as String),
                null
            )
        }

        return ContactResult(ids)
    }

    fun queryContactIds(
        contentResolver: ContentResolver,
        uri: Uri,
        contactIdColumn: String,
        projection: Array<String>,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
    ): List<String> =
        contentResolver.query(uri, projection, selection, selectionArgs, null)
            ?.use { cursor ->
                val columnIndex = cursor.getColumnIndex(contactIdColumn)
                // A column the cursor lacks gives an empty list rather than reading index -1.
                if (columnIndex < 0) {
                    emptyList()
                } else {
                    // The linked set drops repeated IDs, such as one contact with two matching
                    // emails, while keeping cursor order: rows 5, 5, 7 give [5, 7]. Null IDs are
                    // skipped.
                    val ids = LinkedHashSet<String>()
                    while (cursor.moveToNext()) {
                        cursor.getString(columnIndex)?.let(ids::add)
                    }
                    ids
                }
            }
            ?.toList()
            ?: emptyList()

    /**
     * Matches any address containing the filter, so bob becomes %bob%. A % or _ in the filter also
     * acts as a LIKE wildcard.
     */
    fun queryByEmail(contentResolver: ContentResolver, emailFilter: String): List<String> {
        return queryContactIds(
            contentResolver = contentResolver,
            uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            contactIdColumn = ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            projection = arrayOf(ContactsContract.CommonDataKinds.Email.CONTACT_ID),
            selection = "${ContactsContract.CommonDataKinds.Email.ADDRESS} LIKE ?",
            selectionArgs = arrayOf("%$emailFilter%"),
        )
    }

    fun queryByName(contentResolver: ContentResolver, nameFilter: String): List<String> {
        // The filter is URI-encoded so spaces or slashes stay within one path segment. The
        // provider does the name matching, and the selection keeps only contacts in visible
        // groups.
        val nameUri = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_FILTER_URI,
            Uri.encode(nameFilter),
        )

        return queryContactIds(
            contentResolver = contentResolver,
            uri = nameUri,
            contactIdColumn = ContactsContract.Contacts._ID,
            projection = arrayOf(ContactsContract.Contacts._ID),
            selection = "${ContactsContract.Contacts.IN_VISIBLE_GROUP} = 1",
        )
    }

    fun queryByPhone(contentResolver: ContentResolver, phoneFilter: String): List<String> {
        // Both the raw and normalized number columns are searched, so the substring pattern is
        // bound twice, once per placeholder.
        return queryContactIds(
            contentResolver = contentResolver,
            uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            contactIdColumn = ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            projection = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID),
            selection = "${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ? OR " +
                    "${ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER} LIKE ?",
            selectionArgs = arrayOf("%$phoneFilter%", "%$phoneFilter%"),
        )
    }

    fun queryByGroups(
        contentResolver: ContentResolver,
        groupIds: List<String>,
        contactIds: List<String>?
    ): List<String> {
        // One placeholder per group ID, so [3, 4] gives ?,?.
        val groupPlaceholders = groupIds.joinToString(",") { maskGroupId(it) }

        val selection = mutableListOf<String>()
        val args = mutableListOf<String>()

        // Use parameterized query for group IDs
        selection.add("${ContactsContract.Data.DATA1} IN ($groupPlaceholders)")
        // Arguments are appended in the same order as their clauses because placeholders bind by
        // position.
        args.addAll(groupIds)

        // Null or empty contact IDs add no contact clause.
        if (!contactIds.isNullOrEmpty()) {
            // Use parameterized query for contact IDs
            val contactPlaceholders = contactIds.joinToString(",") { maskContactId(it) }
            selection.add("${ContactsContract.Data.CONTACT_ID} IN ($contactPlaceholders)")
            args.addAll(contactIds)
        }

        // DATA1 holds a group row ID only on group membership rows, so the MIME type clause keeps
        // other data kinds from matching.
        selection.add("${ContactsContract.Data.MIMETYPE} = ?")
        args.add(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)

        // Groups [3, 4] and contacts [10] give DATA1 IN (?,?) AND CONTACT_ID IN (?) AND MIMETYPE =
        // ?, bound to 3, 4, 10 and the membership type.
        val finalSelection = selection.joinToString(" AND ")
        val finalArgs = args.toTypedArray()

        return queryContactIds(
            contentResolver = contentResolver,
            uri = ContactsContract.Data.CONTENT_URI,
            contactIdColumn = ContactsContract.Data.CONTACT_ID,
            projection = arrayOf(ContactsContract.Data.CONTACT_ID),
            selection = finalSelection,
            selectionArgs = finalArgs,
        )
    }
}
