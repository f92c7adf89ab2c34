/*
 * Collects what the loader reads for one contact: the contacts row's fields, the values of its
 * data rows, its accounts, identifiers and photo. Records filled by parallel data queries are
 * merged into the one made from the contacts row.
 */
package records

import account.AccountData
import android.content.ContentResolver
import contacts.ContactLevelFields
import model.ContactInfo
import model.IdentifierEntry
import photos.ContactPhoto

class ContactRecord(private val id: String) {
    var fields = ContactLevelFields(null, null, null, null, null, null)
    val phones = mutableListOf<String>()
    val emails = mutableListOf<String>()
    val groups = mutableListOf<String>()
    private var photo: ContactPhoto? = null
    private var accounts: List<AccountData> = emptyList()
    private val identifiers = mutableListOf<IdentifierEntry>()

    fun contactId(): String = id

    fun setAccounts(accounts: List<AccountData>) {
        this.accounts = accounts
    }

    fun identifiers(): MutableList<IdentifierEntry> = identifiers

    fun currentPhoto(): ContactPhoto? = photo

    fun setPhoto(photo: ContactPhoto) {
        this.photo = photo
    }

    fun mergeFrom(other: ContactRecord) {
        phones += other.phones
        emails += other.emails
        groups += other.groups
        other.photo?.let { photo = photo?.mergeWith(it) ?: it }
    }

    /** Id, display name, lookup key, last-updated time and accounts always; the rest as asked. */
    fun toContactInfo(properties: Set<String>, resolver: ContentResolver): ContactInfo = ContactInfo(
        id = id,
        displayName = fields.displayName,
        isFavorite = fields.isFavorite.takeIf { "isFavorite" in properties },
        customRingtone = fields.customRingtone.takeIf { "customRingtone" in properties },
        sendToVoicemail = fields.sendToVoicemail.takeIf { "sendToVoicemail" in properties },
        lastUpdatedTimestamp = fields.lastUpdatedTimestamp,
        lookupKey = fields.lookupKey,
        phones = phones.toList().takeIf { "phones" in properties },
        emails = emails.toList().takeIf { "emails" in properties },
        groups = groups.toList().takeIf { "groups" in properties },
        photo = photo.takeIf { "photo" in properties },
        accounts = accounts,
        identifiers = identifiers.toList().takeIf { "identifiers" in properties },
    )
}
