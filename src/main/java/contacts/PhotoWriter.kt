/*
 * Writes outside the operation batches: a raw contact's photo, and group memberships that a
 * contact's raw contacts lack.
 */
package contacts

import android.content.ContentResolver
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Data

object PhotoWriter {
    /** Replaces the raw contact's Photo row with one holding [bytes]. */
    fun writePhoto(resolver: ContentResolver, rawContactId: Long, bytes: ByteArray) {
        resolver.delete(Data.CONTENT_URI, "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?",
            arrayOf(rawContactId.toString(), Photo.CONTENT_ITEM_TYPE))
        resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, rawContactId)
            put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
            put(Photo.PHOTO, bytes)
        })
    }

    /** Gives each of [rawIds] the groups that the contact holds on any of its raw contacts. */
    fun writeGroupMemberships(resolver: ContentResolver, contactId: Long, rawIds: List<String>) {
        val memberships = mutableSetOf<Pair<String, String>>()
        resolver.query(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID, GroupMembership.GROUP_ROW_ID),
            "${Data.CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?", arrayOf(contactId.toString(), GroupMembership.CONTENT_ITEM_TYPE), null)
            ?.use { cursor -> while (cursor.moveToNext()) memberships += cursor.getString(0) to cursor.getString(1) }
        val groups = memberships.map { it.second }.toSet()
        for (rawId in rawIds) {
            for (group in groups) {
                if (rawId to group in memberships) continue
                resolver.insert(Data.CONTENT_URI, ContentValues().apply {
                    put(Data.RAW_CONTACT_ID, rawId)
                    put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                    put(GroupMembership.GROUP_ROW_ID, group)
                })
            }
        }
    }
}
