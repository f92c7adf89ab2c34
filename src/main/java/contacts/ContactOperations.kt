/*
 * Builds the provider operations that create and update contacts.
 */
package contacts

import account.AccountData
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import common.ContactsBridge
import model.ContactInfo

object ContactOperations {
    /** Each data property's MIME type, and the column that holds one of its values. */
    private val DATA_KINDS = mapOf(
        "displayName" to (StructuredName.CONTENT_ITEM_TYPE to StructuredName.DISPLAY_NAME),
        "phones" to (Phone.CONTENT_ITEM_TYPE to Phone.NUMBER),
        "emails" to (Email.CONTENT_ITEM_TYPE to Email.ADDRESS),
        "groups" to (GroupMembership.CONTENT_ITEM_TYPE to GroupMembership.GROUP_ROW_ID),
        "photo" to (Photo.CONTENT_ITEM_TYPE to Photo.PHOTO),
    )

    private fun valuesOf(contact: ContactInfo, property: String): List<Any> = when (property) {
        "displayName" -> listOfNotNull(contact.displayName)
        "phones" -> contact.phones.orEmpty()
        "emails" -> contact.emails.orEmpty()
        "groups" -> contact.groups.orEmpty()
        else -> listOfNotNull(contact.photo?.data ?: contact.photo?.highResData)
    }

    /**
     * The RawContacts insert first, then one data insert per value of each included property,
     * back-referenced to the insert at [rawContactIndex].
     */
    fun buildInsertOperations(
        contact: ContactInfo,
        account: AccountData?,
        rawContactIndex: Int = 0,
        currentBatchSize: Int = 0,
        shouldIncludeProperty: (String) -> Boolean = { true },
    ): List<ContentProviderOperation> {
        val operations = mutableListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, account?.type)
                .withValue(RawContacts.ACCOUNT_NAME, account?.name)
                .build()
        )
        for ((property, kind) in DATA_KINDS) {
            if (!shouldIncludeProperty(property)) continue
            valuesOf(contact, property).forEach { value ->
                operations += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
                    .withValue(Data.MIMETYPE, kind.first)
                    .withValue(kind.second, value)
                    .build()
            }
        }
        return operations
    }

    /** One update of the contacts row for favorite, ringtone and voicemail; null when none is set. */
    fun buildContactOperation(contactId: Long, contact: ContactInfo): ContentProviderOperation? {
        if (contact.isFavorite == null && contact.customRingtone == null && contact.sendToVoicemail == null) return null
        val builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId))
        contact.isFavorite?.let { builder.withValue(Contacts.STARRED, if (it) 1 else 0) }
        contact.customRingtone?.let { builder.withValue(Contacts.CUSTOM_RINGTONE, it) }
        contact.sendToVoicemail?.let { builder.withValue(Contacts.SEND_TO_VOICEMAIL, if (it) 1 else 0) }
        return builder.build()
    }

    /**
     * For each batchable property that the update carries and whose value differs, the contact's
     * rows of that kind are deleted and the new values inserted into [rawContactId]; contact-level
     * fields go through one update.
     */
    fun buildOperations(
        resolver: ContentResolver,
        existing: ContactInfo,
        update: ContactInfo,
        properties: Set<String>,
        rawContactId: Long,
    ): List<ContentProviderOperation> {
        val contactId = update.id ?: existing.id!!
        val operations = mutableListOf<ContentProviderOperation>()
        // A property that the update leaves null stays as it is; an empty list clears it.
        val carried = ContactPropertySets.forContact(update)
        for ((property, kind) in DATA_KINDS) {
            if (property !in carried || !ContactsBridge.isBatchable(property)) continue
            val values = valuesOf(update, property)
            if (values == valuesOf(existing, property)) continue
            operations += ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection("${Data.CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?", arrayOf(contactId, kind.first))
                .build()
            values.forEach { value ->
                operations += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, kind.first)
                    .withValue(kind.second, value)
                    .build()
            }
        }
        val changed = ContactInfo(
            isFavorite = update.isFavorite?.takeIf { it != existing.isFavorite },
            customRingtone = update.customRingtone?.takeIf { it != existing.customRingtone },
            sendToVoicemail = update.sendToVoicemail?.takeIf { it != existing.sendToVoicemail },
        )
        buildContactOperation(contactId.toLong(), changed)?.let(operations::add)
        return operations
    }
}
