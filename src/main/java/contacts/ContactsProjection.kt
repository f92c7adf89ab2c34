/*
 * Maps the requested properties to the columns and MIME types the loader reads. Id, display name,
 * lookup key and last-updated time are always read from the contacts row.
 */
package contacts

import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data

object ContactsProjection {
    private val MIME_TYPES = mapOf(
        "phones" to Phone.CONTENT_ITEM_TYPE,
        "emails" to Email.CONTENT_ITEM_TYPE,
        "groups" to GroupMembership.CONTENT_ITEM_TYPE,
        "photo" to Photo.CONTENT_ITEM_TYPE,
    )

    private val CONTACT_COLUMNS = mapOf(
        "isFavorite" to Contacts.STARRED,
        "customRingtone" to Contacts.CUSTOM_RINGTONE,
        "sendToVoicemail" to Contacts.SEND_TO_VOICEMAIL,
    )

    fun contactsProjectionFor(properties: Set<String>, loadPhoto: Boolean): Array<String> =
        (listOf(Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY, Contacts.LOOKUP_KEY, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP) +
            properties.mapNotNull(CONTACT_COLUMNS::get) +
            listOfNotNull(Contacts.PHOTO_THUMBNAIL_URI.takeIf { loadPhoto })).toTypedArray()

    fun mimeTypesFor(properties: Set<String>): Set<String> = properties.mapNotNull(MIME_TYPES::get).toSet()

    /** Phones, emails and groups keep their value in DATA1, a photo its bytes in DATA15. */
    fun dataProjectionFor(properties: Set<String>): List<String> =
        listOf(Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE) +
            listOfNotNull(
                Data.DATA1.takeIf { properties.any { it == "phones" || it == "emails" || it == "groups" } },
                Photo.PHOTO.takeIf { "photo" in properties },
            )
}
