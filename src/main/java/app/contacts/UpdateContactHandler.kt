/*
 * Updates one contact from a map sent over the method channel. It resolves the contact's raw
 * contacts and loads its current data with only the properties the update touches. It then builds
 * provider operations from the difference and applies them in one call. Afterwards it writes the
 * new photo, or, if the update has no photo but the stored contact does, it writes group
 * memberships.
 */
package app.contacts

import android.content.Context
import android.provider.ContactsContract
import common.ChannelHandler
import common.ContactsBridge
import contacts.AccountProvider
import contacts.ContactPropertySets
import contacts.ContactLoader
import contacts.ContactOperations
import contacts.PhotoWriter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import model.ContactInfo

class UpdateContactHandler(
    context: Context,
    executor: ExecutorService
) : ChannelHandler(context, executor) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing contact argument throws through !! rather than replying with an error.
        val contact = call.argument<Map<String, Any>>("contact")!!.let(ContactInfo::fromMap)

        val id = contact.id
        if (id == null) {
            error(result, "Contact ID is required for update")
            return
        }

        // Limiting the loaded properties to those in the update keeps the comparison and the
        // generated operations to those fields.
        val properties = ContactPropertySets.forContact(contact)
        val contentResolver = context.contentResolver

        // Get all raw contacts for this contact
        val rawContactIds = AccountProvider.getRawContacts(contentResolver, id)
        if (rawContactIds.isEmpty()) {
            error(result, "No raw contacts found for contact: $id")
            return
        }

        // Get the base contact data for comparison
        val existingContact = ContactLoader.getContact(
            contentResolver,
            id,
            properties,
            null,
            rawContactIds
        )

        if (existingContact == null) {
            error(result, "Contact not found: $id")
            return
        }

        val rawContactId = AccountProvider.resolveRawContactId(
            contentResolver,
            existingContact,
            id,
            rawContactIds
        ) {
            // The account lookup is passed as a lambda, so resolveRawContactId decides whether it
            // runs at all.
            AccountProvider.defaultAccount(contentResolver)
        }

        val operations = ContactOperations.buildOperations(
            contentResolver,
            existingContact,
            contact,
            properties,
            rawContactId,
        )

        // An exception here propagates out of onMethodCall, and the photo step below is then
        // skipped.
        ContactsBridge.applyOperations(
            contentResolver,
            ContactsContract.AUTHORITY,
            operations
        )

        // Write the photo if present, preferring data over highResData
        val photoBytes = contact.photo?.data ?: contact.photo?.highResData
        when {
            photoBytes != null -> {
                PhotoWriter.writePhoto(contentResolver, rawContactId, photoBytes)
            }
            // The update carries no photo but the existing contact has one
            existingContact.photo?.highResData != null || existingContact.photo?.data != null -> {
                PhotoWriter.writeGroupMemberships(contentResolver, id.toLong(), rawContactIds)
            }
        }

        success(result, null)
    }
}
