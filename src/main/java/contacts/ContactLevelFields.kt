/*
 * Holds nullable per-contact attributes such as display name, favorite flag and lookup key.
 */
package contacts

data class ContactLevelFields(
        val displayName: String?,
        val isFavorite: Boolean?,
        val customRingtone: String?,
        val sendToVoicemail: Boolean?,
        val lastUpdatedTimestamp: Long?,
        val lookupKey: String?,
)
