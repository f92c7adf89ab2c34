/*
 * The properties that contacts carry, so that an update loads and rewrites only those.
 */
package contacts

import model.ContactInfo

object ContactPropertySets {
    /**
     * Adds a name for each field that is non-null, so an empty list still counts and, in an
     * update, clears that kind; id, accounts and identifiers never appear.
     */
    fun forContact(contact: ContactInfo): Set<String> = listOfNotNull(
        "displayName".takeIf { contact.displayName != null },
        "isFavorite".takeIf { contact.isFavorite != null },
        "customRingtone".takeIf { contact.customRingtone != null },
        "sendToVoicemail".takeIf { contact.sendToVoicemail != null },
        "phones".takeIf { contact.phones != null },
        "emails".takeIf { contact.emails != null },
        "groups".takeIf { contact.groups != null },
        "photo".takeIf { contact.photo != null },
    ).toSet()

    /**
     * The union over all contacts; an empty list gives an empty set.
     */
    fun forContacts(contacts: List<ContactInfo>): Set<String> = contacts.flatMap(::forContact).toSet()
}
