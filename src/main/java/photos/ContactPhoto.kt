/*
 * A contact's photo: the thumbnail bytes and the high-resolution bytes, either of which may be
 * missing.
 */
package photos

import android.content.ContentResolver
import android.net.Uri
import android.provider.ContactsContract.Contacts

class ContactPhoto(val data: ByteArray?, val highResData: ByteArray?) {
    /** Keeps this photo's bytes and fills what it lacks from [other]. */
    fun mergeWith(other: ContactPhoto): ContactPhoto = ContactPhoto(data ?: other.data, highResData ?: other.highResData)

    companion object {
        /** Reads the photo bytes behind a contact's thumbnail URI; null when there are none. */
        fun load(resolver: ContentResolver, thumbnailUri: String?): ContactPhoto? {
            if (thumbnailUri == null) return null
            val bytes = resolver.query(Uri.parse(thumbnailUri), arrayOf(Contacts.Photo.PHOTO), null, null, null)
                ?.use { if (it.moveToFirst()) it.getBlob(0) else null } ?: return null
            return ContactPhoto(bytes, null)
        }
    }
}
