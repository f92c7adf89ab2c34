/*
 * Fills a ContactRecord from a contacts row or from one data row.
 */
package contacts

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import common.CursorReader
import photos.ContactPhoto
import records.ContactRecord

object ContactCursorMapper {
    /**
     * Replaces record.fields as a whole; properties is not read here. Starred and
     * send-to-voicemail are stored as longs: 1 gives true, 0 gives false, and a missing column or
     * null value stays null.
     */
    fun mapContactRow(cursor: Cursor, properties: Set<String>, record: ContactRecord) = with(CursorReader) {
        record.fields = ContactLevelFields(
            displayName = cursor.stringOrNull(Contacts.DISPLAY_NAME_PRIMARY),
            isFavorite = getLong(cursor, Contacts.STARRED)?.let { it != 0L },
            customRingtone = cursor.stringOrNull(Contacts.CUSTOM_RINGTONE),
            sendToVoicemail = getLong(cursor, Contacts.SEND_TO_VOICEMAIL)?.let { it != 0L },
            lastUpdatedTimestamp = getLong(cursor, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP),
            lookupKey = cursor.stringOrNull(Contacts.LOOKUP_KEY),
        )
    }

    /**
     * One data row adds at most one value, so a contact with two phone rows needs two calls. A
     * property that was not asked for, a null DATA1 or an unlisted MIME type adds nothing.
     */
    fun mapDataRow(cursor: Cursor, properties: Set<String>, record: ContactRecord) = with(CursorReader) {
        val value = cursor.stringOrNull(Data.DATA1)
        when (cursor.stringOrNull(Data.MIMETYPE)) {
            Phone.CONTENT_ITEM_TYPE -> if ("phones" in properties && value != null) record.phones += value
            Email.CONTENT_ITEM_TYPE -> if ("emails" in properties && value != null) record.emails += value
            GroupMembership.CONTENT_ITEM_TYPE -> if ("groups" in properties && value != null) record.groups += value
            // The photo comes from the PHOTO blob column, not from DATA1. When the record already
            // holds a photo, the new one is merged into it instead of replacing it.
            Photo.CONTENT_ITEM_TYPE -> if ("photo" in properties) {
                val index = cursor.getColumnIndex(Photo.PHOTO)
                if (index >= 0 && !cursor.isNull(index)) {
                    val photo = ContactPhoto(cursor.getBlob(index), null)
                    record.setPhoto(record.currentPhoto()?.mergeWith(photo) ?: photo)
                }
            }
        }
    }
}
