/*
 * Applies edits to many contacts at once. It first checks that every id has raw contacts and
 * existing data, then builds provider operations per contact and applies them in batches of at
 * most MAX_BATCH_SIZE. Photo and group-membership writes are collected along the way and run only
 * after every batch has gone through. The nested applyBatch shares allOperations and shouldReturn
 * with the loop, so a failed batch stops all later work after one error reply.
 */
package app.contacts

import android.content.ContentProviderOperation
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

class UpdateContactsHandler(
    context: Context,
    executor: ExecutorService
) : ChannelHandler(context, executor) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val contactMaps = call.argument<List<Map<String, Any>>>("contacts")!!
        val contentResolver = context.contentResolver

        val updates = contactMaps.map(ContactInfo::fromMap)
        val ids = updates.mapNotNull(ContactInfo::id)
        // If no contact carries an id, the call succeeds without touching the provider.
        if (ids.isEmpty()) {
            success(result, null)
            return
        }

        // One property set is built for all contacts, so every existing contact is loaded with the
        // same properties.
        val properties = ContactPropertySets.forContacts(updates)
        // Raw contacts for all ids are fetched in one query and reused below for loading,
        // resolving and membership writes.
        val rawContactIdsByContact = AccountProvider.getRawContactsByIds(contentResolver, ids)

        // Every contact needs raw contacts and must exist in the provider
        ids.filter { rawContactIdsByContact[it].isNullOrEmpty() }.takeIf(List<*>::isNotEmpty)?.let { missing ->
            error(result, "No raw contacts found for contact(s): ${missing.joinToString(", ")}")
            // Because let is inline, this return leaves onMethodCall after the single error reply.
            return
        }

        val allExisting = ContactLoader.getContactsByIds(
            contentResolver,
            ids,
            properties,
            rawContactIdsByContact
        )
        ids.filter { it !in allExisting }.takeIf(List<*>::isNotEmpty)?.let { missing ->
            error(result, "Contact(s) not found: ${missing.joinToString(", ")}")
            return
        }

        var allOperations = mutableListOf<ContentProviderOperation>()
        val photoWrites = mutableListOf<Pair<Long, ByteArray>>()
        val groupWrites = mutableListOf<Pair<Long, List<String>>>()
        var shouldReturn = false

        // A batch is sent only when something is pending and no earlier step has already replied
        // with an error.
        fun applyBatch() {
            if (allOperations.isNotEmpty() && !shouldReturn) {
                try {
                    ContactsBridge.applyOperations(
                        contentResolver,
                        ContactsContract.AUTHORITY,
                        allOperations
                    )
                } catch (e: Exception) {
                    error(result, "Failed to apply batch: ${e.message}")
                    shouldReturn = true
                }
                // The list is replaced after every attempt, so a failed batch is never retried by
                // the final flush.
                allOperations = mutableListOf()
            }
        }

        // Queried once, and each resolveRawContactId lambda below hands back this same account.
        val account = AccountProvider.defaultAccount(contentResolver)

        for (update in updates) {
            if (shouldReturn) return

            val id = update.id
            // A contact without an id stops the loop with an error. Batches already flushed stay
            // applied, but pending operations are dropped because applyBatch skips once
            // shouldReturn is set.
            if (id == null) {
                error(result, "Contact ID is required for update")
                shouldReturn = true
                break
            }

            val rawContactIds = rawContactIdsByContact[id]!!
            val existingContact = allExisting[id]!!

            val rawContactId = AccountProvider.resolveRawContactId(
                contentResolver,
                existingContact,
                id,
                rawContactIds
            ) {
                account
            }

            val operations = ContactOperations.buildOperations(
                contentResolver,
                existingContact,
                update,
                properties,
                rawContactId
            )

            // Flush current batch if adding this contact's operations would exceed the limit
            if (allOperations.isNotEmpty() && allOperations.size + operations.size > MAX_BATCH_SIZE) {
                // Example: with 150 operations pending and 60 more from this contact, 210 > 200,
                // so the 150 are applied first. A single contact producing over 200 operations
                // still goes as one batch, because the pending list is empty.
                applyBatch()
                if (shouldReturn) break
            }

            allOperations.addAll(operations)

            // data takes precedence; highResData is used only when data is null.
            val photoBytes = update.photo?.data ?: update.photo?.highResData

            when {
                photoBytes != null -> photoWrites.add(rawContactId to photoBytes)
                // The update has no photo, but the stored contact does, so the contact's group
                // memberships are queued for writing instead.
                existingContact.photo?.highResData != null || existingContact.photo?.data != null -> {
                    groupWrites.add(id.toLong() to rawContactIds)
                }
            }
        }

        applyBatch()
        if (shouldReturn) return

        // These run after all operations are applied, so each raw contact id refers to data
        // already written.
        photoWrites.forEach { (rawId, bytes) ->
            PhotoWriter.writePhoto(contentResolver, rawId, bytes)
        }
        groupWrites.forEach { (contactId, rawContactIds) ->
            PhotoWriter.writeGroupMemberships(contentResolver, contactId, rawContactIds)
        }

        success(result, null)
    }

    companion object {
        private const val MAX_BATCH_SIZE = 200
    }
}
