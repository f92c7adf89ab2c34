/*
 * Loads contacts from the Android contacts provider and turns them into ContactInfo values, for a
 * list of contacts, a set of ids, one contact or the device profile. Each entry point first reads
 * the Contacts table into ContactRecord objects keyed by contact id, then adds data rows for the
 * requested MIME types, then accounts and identifiers, and finally maps each record with
 * toContactInfo. Data rows for several MIME types are read on a shared four-thread pool, with each
 * task writing into its own map. The caller's thread then merges those maps into the shared record
 * map, so that map is only changed on the caller's thread.
 */
package contacts

import account.AccountData
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.RawContacts
import android.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import model.ContactInfo
import model.IdentifierEntry
import photos.ContactPhoto
import records.ContactRecord
import common.ContactsBridge
import common.CursorReader

internal object ContactLoader {
    fun loadBatch(
        parallelMimeTypes: Set<String>,
        loadPhoto: Boolean,
        resolver: ContentResolver,
        effectiveFilter: AccountData?,
        properties: Set<String>,
        dataProjection: List<String>,
        contactRecords: MutableMap<String, ContactRecord>,
        results: MutableList<ContactInfo>,
        batch: List<String>,
    ) {
        // Data MIMEs in parallel, AccountProvider on caller thread
        if (parallelMimeTypes.isNotEmpty() && !loadPhoto) {
            // Data rows are skipped when loadPhoto is set, because in the photo-only case the
            // photo was already read from the contacts row's thumbnail URI. The contact ids of
            // this batch limit the query, and the account filter narrows it.
            loadParallel(resolver, null, batch, null, effectiveFilter, properties, dataProjection, parallelMimeTypes, contactRecords)
        }
        // Accounts are fetched once for the whole batch and then handed out per contact. An id
        // with no entry gets an empty list, so a record never keeps accounts from an earlier call.
        val accountById = AccountProvider.accountsByContact(resolver, batch)
        for (id in batch) {
            val record = contactRecords[id] ?: continue
            val accounts = accountById[id] ?: emptyList()
            record.setAccounts(accounts)
        }

        if (properties.contains("identifiers")) attachIdentifiers(resolver, batch, contactRecords)
        // The output keeps the batch order, and mapNotNull drops any id that has no record, so
        // results can be shorter than the batch.
        results += batch.mapNotNull { contactRecords[it]?.toContactInfo(properties, resolver) }
    }

    fun loadBatchWithGroups(
        parallelMimeTypes: Set<String>,
        loadPhoto: Boolean,
        resolver: ContentResolver,
        properties: Set<String>,
        dataProjection: List<String>,
        contactRecords: MutableMap<String, ContactRecord>,
        rawContactIdsMap: Map<String, List<String>>,
        results: MutableMap<String, ContactInfo?>,
        batch: List<String>,
    ) {
        // The raw contact ids of every contact in the batch are flattened into one list. An id
        // missing from rawContactIdsMap adds nothing.
        val rawIds = batch.flatMap { rawContactIdsMap[it].orEmpty() }
        if (parallelMimeTypes.isNotEmpty() && !loadPhoto) {
            // No account filter is passed here, unlike loadBatch. The rows are narrowed by the
            // batch's contact ids and the flattened raw ids.
            loadParallel(resolver, null, batch, rawIds, null, properties, dataProjection, parallelMimeTypes, contactRecords)
        }
        val accountById = AccountProvider.accountsByContact(resolver, batch)
        for (id in batch) {
            val record = contactRecords[id] ?: continue
            val accounts = accountById[id] ?: emptyList()
            record.setAccounts(accounts)
        }

        if (properties.contains("identifiers")) attachIdentifiers(resolver, batch, contactRecords)
        // Ids without a record get no key at all in results, rather than a null value.
        for (id in batch) {
            val record = contactRecords[id] ?: continue
            results[id] = record.toContactInfo(properties, resolver)
        }
    }

    fun loadParallel(
        resolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<String>?,
        effectiveFilter: AccountData?,
        properties: Set<String>,
        dataProjection: List<String>,
        mimeTypes: Set<String>,
        contactRecords: MutableMap<String, ContactRecord>,
    ) {
        // For example, six MIME types become three sets of two, so three queries run instead of
        // six.
        val partitions = mimeTypes.partition()
        if (partitions.isEmpty()) return
        // With a single partition the query runs directly on the caller's thread, which avoids the
        // cost of handing it to the pool.
        if (partitions.size == 1) {
            contactRecords.mergeInto(
                queryDataRows(
                    resolver,
                    contactId,
                    contactIds,
                    rawContactIds,
                    effectiveFilter,
                    properties,
                    dataProjection,
                    partitions[0],
                ),
            )
            return
        }

        // All tasks are submitted before any result is awaited, so the queries overlap. Merging
        // then happens in submission order on the caller's thread, one blocking get per future. A
        // failing task surfaces from get as an ExecutionException.
        partitions
            .map { part ->
                executor.submit(Callable {
                    queryDataRows(resolver, contactId, contactIds, rawContactIds, effectiveFilter, properties, dataProjection, part)
                })
            }.forEach { future -> contactRecords.mergeInto(future.get()) }
    }

    fun queryDataRows(
        resolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<String>?,
        effectiveFilter: AccountData?,
        properties: Set<String>,
        dataProjection: List<String>,
        mimeTypes: Set<String>,
    ): Map<String, ContactRecord> {
        // Each call builds and returns its own map, so tasks running in parallel share only the
        // resolver.
        val records = mutableMapOf<String, ContactRecord>()
        val sel = SelectionBuilder.forDataRows(contactId, contactIds, rawContactIds, effectiveFilter, mimeTypes, resolver)
        with(CursorReader) {
            resolver.query(ContactsContract.Data.CONTENT_URI, dataProjection.toTypedArray(), sel.selection(), sel.selectionArgs(), null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        // Rows are grouped by their contact_id column, and rows with an empty id
                        // are skipped by getOrCreate. Several rows for one contact all map into
                        // the same record.
                        records.getOrCreate(cursor.stringOrDefault("contact_id", ""))?.let { ContactCursorMapper.mapDataRow(cursor, properties, it) }
                    } while (cursor.moveToNext())
                }
            }
        }
        return records
    }

    // Splits the MIME types into at most 4 groups of similar size
    fun Set<String>.partition(): List<Set<String>> {
        if (isEmpty()) return emptyList()
        val list = toList()
        val threadCount = minOf(4, list.size)
        val partitionSize = (list.size + threadCount - 1) / threadCount
        return list.chunked(partitionSize).map { it.toSet() }
    }

    /**
     * True only when the photo MIME type is the single one requested. Callers then take the photo
     * from the contacts row's thumbnail URI and skip the data-row queries.
     */
    fun isPhotoOnly(mimeTypes: Set<String>): Boolean =
        mimeTypes.size == 1 && mimeTypes.contains(Photo.CONTENT_ITEM_TYPE)

    fun queryContacts(
        resolver: ContentResolver,
        contactIds: List<String>,
        properties: Set<String>,
        loadPhoto: Boolean,
    ): MutableMap<String, ContactRecord> {
        // A linked map keeps records in the order the cursor returns them.
        val records = linkedMapOf<String, ContactRecord>()
        val sel = SelectionBuilder.forContactIds(contactIds)
        with(CursorReader) {
            resolver.query(ContactsContract.Contacts.CONTENT_URI, ContactsProjection.contactsProjectionFor(properties, loadPhoto), sel.selection(), sel.selectionArgs(), null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        // An empty _ID makes getOrCreate return null, and continue inside do-while
                        // jumps to the moveToNext check, so that row is skipped.
                        val record = records.getOrCreate(cursor.stringOrDefault(Contacts._ID, "")) ?: continue
                        ContactCursorMapper.mapContactRow(cursor, properties, record)
                        if (loadPhoto) applyPhoto(record, resolver, cursor.stringOrNull(Contacts.PHOTO_THUMBNAIL_URI))
                    } while (cursor.moveToNext())
                }
            }
        }
        return records
    }

    /**
     * Returns null for an empty id and then adds no entry. Otherwise it returns the existing
     * record, or inserts a fresh one, so a contact has at most one record.
     */
    fun MutableMap<String, ContactRecord>.getOrCreate(id: String): ContactRecord? = if (id.isNotEmpty()) getOrPut(id) { ContactRecord(id) } else null

    /**
     * Each incoming record is folded into the matching record here, creating that record first
     * when needed. Records with an empty id are dropped.
     */
    fun MutableMap<String, ContactRecord>.mergeInto(other: Map<String, ContactRecord>) =
        other.forEach { (id, otherRecord) -> getOrCreate(id)?.mergeFrom(otherRecord) }

    fun applyPhoto(
        record: ContactRecord,
        resolver: ContentResolver,
        photoThumbnailUri: String?,
    ) {
        // When no photo can be loaded, the record is left unchanged.
        val photo = ContactPhoto.load(resolver, photoThumbnailUri) ?: return
        // An existing photo is combined with the new one, and the new photo is used alone only
        // when the record had none.
        val existing = record.currentPhoto()?.mergeWith(photo)
        record.setPhoto(existing ?: photo)
    }

    fun attachIdentifiers(
        resolver: ContentResolver,
        contactIds: List<String>,
        contactRecords: Map<String, ContactRecord>,
    ) {
        // Returns early on an empty list, because an empty IN () clause would not be valid SQL.
        if (contactIds.isEmpty()) return
        with(CursorReader) {
            resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(
                    RawContacts.CONTACT_ID,
                    RawContacts._ID,
                    RawContacts.SOURCE_ID,
                    RawContacts.ACCOUNT_TYPE,
                    RawContacts.ACCOUNT_NAME,
                ),
                "${RawContacts.CONTACT_ID} IN (${contactIds.joinToString(",") { "?" }})",
                contactIds.toTypedArray(),
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return
                do {
                    // Raw contacts whose contact has no record are ignored, so only contacts
                    // loaded earlier receive identifiers.
                    val contactId = cursor.stringOrNull(RawContacts.CONTACT_ID) ?: continue
                    val record = contactRecords[contactId] ?: continue
                    val rawId = getLong(cursor, RawContacts._ID)?.toString()
                    val sourceId = cursor.stringOrNull(RawContacts.SOURCE_ID)
                    val accountType = cursor.stringOrNull(RawContacts.ACCOUNT_TYPE)
                    val accountName = cursor.stringOrNull(RawContacts.ACCOUNT_NAME)
                    // An account is built only when both the type and the name are non-empty.
                    val account = if (!accountType.isNullOrEmpty() && !accountName.isNullOrEmpty()) AccountData(accountType, accountName) else null

                    // A raw contact adds an entry only if it has at least one of raw id, source id
                    // or account. A contact with several raw contacts gets one entry for each.
                    if (rawId != null || sourceId != null || account != null) {
                        record.identifiers().add(IdentifierEntry(rawId, sourceId, account))
                    }
                } while (cursor.moveToNext())
            }
        }
    }

    fun listContacts(
        contentResolver: ContentResolver,
        properties: Set<String>,
        filter: Map<String, Any?>?,
        account: AccountData?,
        limit: Int?,
    ): List<ContactInfo> {
        // Resolve the candidate contact ids
        val candidateIds = ContactQuery.findContacts(contentResolver, filter).contactIds()

        // Selection restricted to those ids
        val selection = SelectionBuilder.forContactIds(candidateIds)

        // Requested data MIME types and projection
        val mimeTypes = ContactsProjection.mimeTypesFor(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataProjection = ContactsProjection.dataProjectionFor(properties)

        // Index contact records
        val foundIds = mutableListOf<String>()
        val localContactRecords = linkedMapOf<String, ContactRecord>()

        // Query contacts from provider
        with(CursorReader) {
            // Sorting by primary display name with Unicode collation fixes the order of foundIds,
            // and that order carries through filtering, limiting and batching into the returned
            // list.
            contentResolver
                .query(
                    ContactsContract.Contacts.CONTENT_URI,
                    ContactsProjection.contactsProjectionFor(properties, photoOnly),
                    selection.selection(),
                    selection.selectionArgs(),
                    "${Contacts.DISPLAY_NAME_PRIMARY} COLLATE UNICODE ASC",
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        do {
                            val record = localContactRecords.getOrCreate(cursor.stringOrDefault(Contacts._ID, "")) ?: continue
                            ContactCursorMapper.mapContactRow(cursor, properties, record)
                            if (photoOnly) applyPhoto(record, contentResolver, cursor.stringOrNull(Contacts.PHOTO_THUMBNAIL_URI))
                            foundIds.add(record.contactId())
                        } while (cursor.moveToNext())
                    }
                }
        }

        // Account filter
        var filteredIds: List<String> = foundIds
        if (account != null) {
            // The membership check returns ids, turned into a set for constant-time lookups.
            // Filtering foundIds instead of the set keeps the sorted order.
            val accountMemberIds = AccountProvider.contactIdsInAccount(contentResolver, account, foundIds).toSet()
            filteredIds = foundIds.filter { it in accountMemberIds }
        }

        // The limit applies after the account filter. With a limit of 5, the result has the first
        // five contacts that pass the filter, not the first five found.
        if (limit != null) filteredIds = filteredIds.take(limit)
        if (filteredIds.isEmpty()) return emptyList()

        // Load data & map
        val loadedContactInfo = mutableListOf<ContactInfo>()
        // Every batch shares localContactRecords, so data loaded for one batch is merged into the
        // same records that the contacts query created.
        ContactsBridge.forEachBatch(filteredIds) { batch ->
            loadBatch(
                mimeTypes,
                photoOnly,
                contentResolver,
                account,
                properties,
                dataProjection,
                localContactRecords,
                loadedContactInfo,
                batch,
            )
        }
        return loadedContactInfo
    }

    fun getContact(
        contentResolver: ContentResolver,
        id: String,
        properties: Set<String>,
        effectiveFilter: AccountData?,
        rawContactIds: List<String>?,
        isLookupKey: Boolean = false,
    ): ContactInfo? {
        // Resolve a lookup key to the contact id
        val contactId =
            if (isLookupKey) {
                // A lookup key that no longer resolves to a contact, or a URI without a last
                // segment, makes the method return null.
                val uri = Contacts.lookupContact(contentResolver, Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, id)) ?: return null
                uri.lastPathSegment ?: return null
            } else {
                // Without a lookup key, id is taken to be the contact id itself.
                id
            }

        // Perform base query
        val mimeTypes = ContactsProjection.mimeTypesFor(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        // When the contact id has no row in the Contacts table, the method returns null before any
        // data rows are queried.
        val records = queryContacts(contentResolver, listOf(contactId), properties, photoOnly)
        val record = records[contactId] ?: return null
        val dataProjection = ContactsProjection.dataProjectionFor(properties)

        // Query additional attributes
        if (mimeTypes.isNotEmpty() && !photoOnly) {
            // This reads the data rows for this one contact id, optionally narrowed to the given
            // raw contact ids and account filter.
            loadParallel(contentResolver, contactId, null, rawContactIds, effectiveFilter, properties, dataProjection, mimeTypes, records)
        }

        // Get account from id
        record.setAccounts(AccountProvider.accountsOf(contentResolver, contactId))

        // Optional attributes
        if (properties.contains("identifiers")) attachIdentifiers(contentResolver, listOf(contactId), records)

        // Map partials to contact
        return record.toContactInfo(properties, contentResolver)
    }

    fun getContactsByIds(
        contentResolver: ContentResolver,
        contactIds: List<String>,
        properties: Set<String>,
        rawContactIdsMap: Map<String, List<String>>,
    ): Map<String, ContactInfo?> {
        // Returns early so that an empty id list never reaches the contacts query.
        if (contactIds.isEmpty()) return emptyMap()

        // Index contact records
        val results = linkedMapOf<String, ContactInfo?>()

        // Base contact data
        val mimeTypes = ContactsProjection.mimeTypesFor(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataProjection = ContactsProjection.dataProjectionFor(properties)

        // Do a single query for all contacts
        val contactRecords = queryContacts(contentResolver, contactIds, properties, photoOnly)
        // When none of the ids exist, an empty map is returned instead of a map of nulls.
        if (contactRecords.isEmpty()) return emptyMap()

        // Load data & map
        ContactsBridge.forEachBatch(contactIds) { batch ->
            loadBatchWithGroups(
                mimeTypes,
                photoOnly,
                contentResolver,
                properties,
                dataProjection,
                contactRecords,
                rawContactIdsMap,
                results,
                batch,
            )
        }
        // Results follow the order in which the batches are processed, and ids without a record
        // have no key.
        return results
    }

    fun getProfile(
        contentResolver: ContentResolver,
        properties: Set<String>,
    ): ContactInfo? {
        // Profile contact URI
        val uri = ContactsContract.Profile.CONTENT_URI

        // Base contact data
        val mimeTypes = ContactsProjection.mimeTypesFor(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataProjection = ContactsProjection.dataProjectionFor(properties)

        // Index contact record
        val records = linkedMapOf<String, ContactRecord>()

        // Load basic profile contact into record
        val profileId =
            with(CursorReader) {
                // The profile URI is queried with no selection, and only the first row is read.
                contentResolver
                    .query(
                        uri,
                        ContactsProjection.contactsProjectionFor(properties, photoOnly),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (!cursor.moveToFirst()) return null
                        // The profile id read here is used both as the record key and as the
                        // contact id for the later data, account and identifier queries.
                        val id = cursor.stringOrDefault(Contacts._ID, "")
                        val record = records.getOrPut(id) { ContactRecord(id) }
                        ContactCursorMapper.mapContactRow(cursor, properties, record)
                        if (photoOnly) applyPhoto(record, contentResolver, cursor.stringOrNull(Contacts.PHOTO_THUMBNAIL_URI))
                        id
                    }
            } ?: return null

        // Load data
        if (mimeTypes.isNotEmpty() && !photoOnly) loadParallel(contentResolver, profileId, null, null, null, properties, dataProjection, mimeTypes, records)

        // Get accounts from id
        val profileRecord = records[profileId] ?: return null
        // A missing record here returns null instead of a profile without accounts.
        profileRecord.setAccounts(AccountProvider.accountsOf(contentResolver, profileId))

        // Optional attributes
        if (properties.contains("identifiers")) attachIdentifiers(contentResolver, listOf(profileId), records)

        // Map partial to profile
        return profileRecord.toContactInfo(properties, contentResolver)
    }

    /** Query all rows from [ContentResolver.query] for the contact into a list of field maps grouped by MIME type. */
    fun getDataRows(
        contentResolver: ContentResolver,
        contactId: String,
    ): Map<String, List<Map<String, Any?>>>? {
        // A linked map keeps the MIME groups in the order their first row appears.
        val grouped = linkedMapOf<String, MutableList<Map<String, Any?>>>()
        // A null projection returns every column of the data table, and only rows in a visible
        // group are included.
        contentResolver
            .query(
                ContactsContract.Data.CONTENT_URI,
                null,
                "${ContactsContract.Data.CONTACT_ID} = ? AND ${Contacts.IN_VISIBLE_GROUP} = 1",
                arrayOf(contactId),
                null,
            )?.use { cursor ->
                with(CursorReader) {
                    // When there are no rows, the return leaves the method with null, and use
                    // still closes the cursor.
                    if (!cursor.moveToFirst()) return null
                    do {
                        val row = linkedMapOf<String, Any?>()
                        // Every column is read by its reported type, so integers become Long,
                        // floats Double and other text String. Blobs become Base64 text without
                        // line breaks.
                        for (i in 0 until cursor.columnCount) {
                            val name = cursor.getColumnName(i)
                            val value: Any? =
                                when (cursor.getType(i)) {
                                    Cursor.FIELD_TYPE_NULL -> null
                                    Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                                    Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                                    Cursor.FIELD_TYPE_BLOB -> Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP)

                                    else -> cursor.getString(i)
                                }
                            row[name] = value
                        }
                        // Rows with an empty or missing MIME type are left out of every group.
                        val mime = cursor.stringOrDefault(ContactsContract.Data.MIMETYPE, "").ifEmpty { null }
                        if (mime != null) grouped.getOrPut(mime) { mutableListOf() }.add(row)
                    } while (cursor.moveToNext())
                }
            }
        // Callers get null instead of an empty map, both when there are no rows and when no row
        // had a MIME type.
        return if (grouped.isNotEmpty()) grouped else null
    }

    /**
     * A fixed pool of four threads matches the partition limit, and every call to loadParallel
     * shares it.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
}
