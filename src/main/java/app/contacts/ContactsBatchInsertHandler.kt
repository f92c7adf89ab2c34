/*
 * Inserts many contacts in one call, grouping their operations into batches capped near 200 and
 * replying with the new contact IDs in input order. Each flush applies the batch and reads every
 * contact's raw ID from its insert result. It then looks up the contact IDs, applies the
 * per-contact operations and writes the photos. The local insertBatch shares four parallel lists
 * with the loop: operations, each contact's insert position, its photo and the contact itself.
 * These lists must stay aligned and are replaced after every flush.
 */
package app.contacts

import contacts.AccountProvider
import contacts.ContactOperations
import contacts.PhotoWriter

import android.content.ContentProviderOperation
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

import model.ContactInfo

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class ContactsBatchInsertHandler(
    context: Context,
    executor: ExecutorService
) : ChannelHandler(context, executor) {

    companion object {
        // Max ops per batch
        private const val BATCH_SIZE = 200
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val contactMaps = call.argument<List<Map<*, *>>>("contacts")!!
        val contactInfos = contactMaps.map { ContactInfo.fromMap(it) }
        val resolver = context.contentResolver
        // When AccountData.fromMap yields null, the resolver's default account is used for every
        // contact.
        val accountMap = call.argument<Map<*, *>>("account")
        val accountData = AccountData.fromMap(accountMap)
            ?: AccountProvider.defaultAccount(resolver)

        val allIds = mutableListOf<String>()

        // Process in batches of at most BATCH_SIZE operations where possible
        var currentBatch = mutableListOf<ContentProviderOperation>()
        // Holds the batch position of each contact's raw-contact insert, so results[idx] is that
        // contact's insert result.
        var currentContactIndices = mutableListOf<Int>()
        // The Int is the contact's position in currentBatchContacts, which is also its index into
        // rawIds.
        var currentPhotos = mutableListOf<Pair<Int, ByteArray>>()
        var currentBatchContacts = mutableListOf<ContactInfo>()

        // Returning false means a failure reply was already sent, so callers must return without
        // replying again. An empty batch succeeds as a no-op, so an empty contacts list replies
        // with an empty ID list.
        fun insertBatch(): Boolean {
            if (currentBatch.isEmpty()) return true
            // Insert batch of RAW_CONTACTs
            val results = ContactsBridge.applyOperations(resolver, ContactsContract.AUTHORITY, currentBatch)

            // Extract raw contact IDs from insert results
            val rawIds = currentContactIndices.map { idx ->
                ContentUris.parseId(results[idx].uri!!)
            }

            // Query for contact IDs
            val rawToContact = queryRawContactIds(resolver, rawIds)

            // Verify all raw contacts got contact IDs
            val missing = rawIds.filter { !rawToContact.containsKey(it) }.size
            if (missing > 0) {
                error(result, "Failed to get contact IDs for $missing raw contact(s)")
                return false
            }

            // Apply contact-level operations and write photos
            val dataOps = currentBatchContacts.zip(rawIds).mapNotNull { (contact, rawId) ->
                val contactId = rawToContact[rawId]!!
                // Contacts whose buildContactOperation returns null add no operation and are
                // dropped by mapNotNull.
                ContactOperations.buildContactOperation(contactId, contact)
            }
            // These operations need contact IDs, which exist only after the raw-contact batch was
            // applied and queried, so they are applied in a separate call.
            ContactsBridge.applyOperations(resolver, ContactsContract.AUTHORITY, dataOps)

            currentPhotos.forEach { (idx, bytes) ->
                PhotoWriter.writePhoto(resolver, rawIds[idx], bytes)
            }

            // IDs are appended batch by batch in contact order, which keeps allIds aligned with
            // the input list.
            allIds += rawIds.map { rawToContact[it]!!.toString() }

            // Reset for next batch
            currentBatch = mutableListOf()
            currentContactIndices = mutableListOf()
            currentPhotos = mutableListOf()
            currentBatchContacts = mutableListOf()
            return true
        }

        contactInfos.forEach { contact ->
            val rawContactIndex = currentBatch.size
            val contactOps = ContactOperations.buildInsertOperations(
                contact = contact,
                account = accountData,
                rawContactIndex = rawContactIndex,
                currentBatchSize = currentBatch.size,
                shouldIncludeProperty = { ContactsBridge.isBatchable(it) }
            )

            // If adding this contact's ops would exceed batch size, flush current batch
            if (currentBatch.isNotEmpty() && currentBatch.size + contactOps.size > BATCH_SIZE) {
                // The first operations were built with the old batch's index and size, so they are
                // rebuilt against the emptied batch, where the index becomes 0. Example: 195
                // queued plus 8 new gives 203, which is over 200, so the batch is flushed first. A
                // lone contact with more than 200 operations is still added whole, since the check
                // needs a non-empty batch.
                if (!insertBatch()) return
                // Re-evaluate with fresh batch
                val freshRawIndex = currentBatch.size
                val freshOps = ContactOperations.buildInsertOperations(
                    contact = contact,
                    account = accountData,
                    rawContactIndex = freshRawIndex,
                    currentBatchSize = currentBatch.size,
                    shouldIncludeProperty = { ContactsBridge.isBatchable(it) }
                )
                currentContactIndices.add(freshRawIndex)
                currentBatch.addAll(freshOps)
            } else {
                currentContactIndices.add(rawContactIndex)
                currentBatch.addAll(contactOps)
            }

            currentBatchContacts.add(contact)

            // Photos are keyed by the contact's position within the current batch
            contact.photo?.data?.let { bytes ->
                currentPhotos.add((currentBatchContacts.size - 1) to bytes)
            } ?: contact.photo?.highResData?.let { bytes ->
                currentPhotos.add((currentBatchContacts.size - 1) to bytes)
            }
        }

        // Flush remaining contacts
        if (!insertBatch()) return

        success(result, allIds)
    }

    /**
     * Maps raw contact IDs to contact IDs with one IN query using a ? per ID. For example, IDs 7
     * and 9 give "_id IN (?,?)" with the arguments "7" and "9". Rows with a null ID or contact ID
     * are skipped, so a missing key marks an unresolved raw contact. A null cursor gives an empty
     * map.
     */
    fun queryRawContactIds(
        resolver: ContentResolver,
        rawIds: List<Long>
    ): Map<Long, Long> {
        // Returning early avoids building an empty IN () clause.
        if (rawIds.isEmpty()) return emptyMap()

        val placeholders = rawIds.joinToString(",") { "?" }
        val selection = "${BaseColumns._ID} IN ($placeholders)"
        val selectionArgs = rawIds.map { it.toString() }.toTypedArray()

        return resolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(BaseColumns._ID, RawContacts.CONTACT_ID),
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            buildList {
                if (cursor.moveToFirst()) {
                    do {
                        val rawId = CursorReader.getLong(cursor, BaseColumns._ID)
                        // The contact ID is read only when the raw ID is non-null.
                        val contactId = rawId?.let {
                            CursorReader.getLong(cursor, RawContacts.CONTACT_ID)
                        }
                        if (rawId != null && contactId != null) {
                            add(rawId to contactId)
                        }
                    } while (cursor.moveToNext())
                }
            }.toMap()
        } ?: emptyMap()
    }
}
