/*
 * A contact as the method channel carries it. Every field is nullable: a contact read with some
 * properties leaves the others null, and an update carries only the fields it changes.
 */
package model

import account.AccountData
import photos.ContactPhoto

/**
 * Equality compares lists by content but photo by reference, since ContactPhoto defines no equals
 * of its own.
 */
data class ContactInfo(
    val id: String? = null,
    val displayName: String? = null,
    val isFavorite: Boolean? = null,
    val customRingtone: String? = null,
    val sendToVoicemail: Boolean? = null,
    val lastUpdatedTimestamp: Long? = null,
    val lookupKey: String? = null,
    val phones: List<String>? = null,
    val emails: List<String>? = null,
    val groups: List<String>? = null,
    val photo: ContactPhoto? = null,
    val accounts: List<AccountData>? = null,
    val identifiers: List<IdentifierEntry>? = null,
) {
    /**
     * Writes every key even when its value is null, so the receiver sees all thirteen; photo
     * becomes a map of its two byte arrays, and accounts and identifiers become lists of their own
     * maps.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "displayName" to displayName,
        "isFavorite" to isFavorite,
        "customRingtone" to customRingtone,
        "sendToVoicemail" to sendToVoicemail,
        "lastUpdatedTimestamp" to lastUpdatedTimestamp,
        "lookupKey" to lookupKey,
        "phones" to phones,
        "emails" to emails,
        "groups" to groups,
        "photo" to photo?.let { mapOf("data" to it.data, "highResData" to it.highResData) },
        "accounts" to accounts?.map(AccountData::toMap),
        "identifiers" to identifiers?.map(IdentifierEntry::toMap),
    )

    companion object {
        // A missing or null key gives null, and a value of another type throws ClassCastException.
        // The timestamp goes through Number, so an Int from the channel such as 5 becomes 5L;
        // accounts for which AccountData.fromMap gives null are dropped.
        fun fromMap(map: Map<*, *>): ContactInfo {
            // Any map under photo yields a ContactPhoto, even an empty one, whose absent arrays
            // stay null.
            val photo = map["photo"] as Map<*, *>?
            return ContactInfo(
                id = map["id"] as String?,
                displayName = map["displayName"] as String?,
                isFavorite = map["isFavorite"] as Boolean?,
                customRingtone = map["customRingtone"] as String?,
                sendToVoicemail = map["sendToVoicemail"] as Boolean?,
                lastUpdatedTimestamp = (map["lastUpdatedTimestamp"] as Number?)?.toLong(),
                lookupKey = map["lookupKey"] as String?,
                phones = strings(map["phones"]),
                emails = strings(map["emails"]),
                groups = strings(map["groups"]),
                photo = photo?.let { ContactPhoto(it["data"] as ByteArray?, it["highResData"] as ByteArray?) },
                accounts = (map["accounts"] as List<*>?)?.mapNotNull { AccountData.fromMap(it as Map<*, *>?) },
            )
        }

        // Each element goes through toString, so a group sent as the number 4 becomes "4".
        private fun strings(value: Any?): List<String>? = (value as List<*>?)?.map { it.toString() }
    }
}
