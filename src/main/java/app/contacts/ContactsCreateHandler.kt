/*
 * Creates one contact. It applies the insert operations, takes the raw contact ID from the first
 * result's URI and looks up the contact ID that raw contact belongs to. It then applies the
 * contact-level operation, writes at most one photo and replies with the contact ID as a string.
 * If no contact ID is found, it replies with an error and does none of the follow-up writes.
 */
package app.contacts

import contacts.AccountProvider
import contacts.ContactOperations
import contacts.PhotoWriter

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.ContactsContract.RawContacts

import java.util.concurrent.ExecutorService

import account.AccountData

import common.ChannelHandler
import common.ContactsBridge
import common.CursorReader
import common.map

import model.ContactInfo

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ContactsCreateHandler(context: Context, executor: ExecutorService) :
    ChannelHandler(context, executor) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val contact = ContactInfo.fromMap(call.argument<Map<*, *>>("contact")!!)
        val account = AccountData.fromMap(
            call.map("account")
        ) ?: AccountProvider.defaultAccount(context.contentResolver)
        val operations = ContactOperations.buildInsertOperations(contact, account)
        // Result 0 is taken as the raw-contact insert, so buildInsertOperations must put that
        // insert first; a null uri throws here.
        val rawContactUri = ContactsBridge.applyOperations(
            context.contentResolver,
            ContactsContract.AUTHORITY,
            operations
        )[0].uri!!
        val rawContactId = ContentUris.parseId(rawContactUri)
        val contactId = findRawContactContactId(context.contentResolver, rawContactId)

        val contactIdString: String

        if (contactId != null) {
            contactIdString = contactId.toString()
            ContactOperations.buildContactOperation(contactId,contact)?.let {
                ContactsBridge.applyOperations(
                    context.contentResolver,
                    ContactsContract.AUTHORITY,
                    listOf(it)
                )
            }

            // data is preferred, and highResData is written only when data is null.
            contact.photo?.data?.let { photoData ->
                PhotoWriter.writePhoto(context.contentResolver, rawContactId, photoData)
            } ?: contact.photo?.highResData?.let { highResData ->
                PhotoWriter.writePhoto(context.contentResolver, rawContactId, highResData)
            }
        } else {
            error(result, "Failed to get contact ID after creation")
            return
        }

        success(result, contactIdString)
    }

    /**
     * Returns null when the query gives no cursor, no matching row or a null CONTACT_ID.
     */
    fun findRawContactContactId(
        contentResolver: ContentResolver,
        rawContactId: Long
    ): Long? {
        val uri = RawContacts.CONTENT_URI
        val selection = "${BaseColumns._ID} = ?"
        val selectionArgs = arrayOf(rawContactId.toString())
        val projection = arrayOf(RawContacts.CONTACT_ID)

        contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Returning from inside use still closes the cursor, because use closes it in a
                // finally block.
                return CursorReader.getLong(cursor, RawContacts.CONTACT_ID)
            }
        }
        return null
    }
}
