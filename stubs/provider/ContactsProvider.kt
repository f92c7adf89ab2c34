/*
 * Stand-in for Android's contacts provider, which Robolectric lacks: a ContentProvider over an
 * in-memory SQLite database, registered for ContactsContract.AUTHORITY by the host (the tests and
 * examples). It serves contacts (by id, filter, lookup key, and an id's photo), raw_contacts, data
 * (with phones and emails), profile (and profile/raw_contacts), settings and aggregation
 * exceptions. Each raw contact forms its own contact until a keep-together exception joins two;
 * a contact's display name comes from its StructuredName row. Selections run against views that
 * carry the joined columns (contact_id, account columns, in_visible_group).
 */
package provider

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.AggregationExceptions
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName

open class ContactsProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper
    private val db: SQLiteDatabase get() = helper.writableDatabase

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = SCHEMA.forEach(db::execSQL)
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    /**
     * This stub always returns null, whereas the Android contacts provider returns a MIME type for
     * each of its content URIs.
     */
    override fun getType(uri: Uri): String? = null

    override fun shutdown() = helper.close()

    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        db.beginTransaction()
        try {
            return super.applyBatch(operations).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val (view, where, args) = when (matcher.match(uri)) {
            CONTACTS -> Triple("view_contacts", "is_profile = 0", emptyList())
            CONTACT_ID -> Triple("view_contacts", "_id = ?", listOf(uri.pathSegments[1]))
            // The filter here is only a substring LIKE on display_name. The Android provider also
            // matches other name tokens and, for contacts, things such as nicknames and email
            // addresses.
            CONTACT_FILTER -> Triple("view_contacts", "is_profile = 0 AND display_name LIKE ?", listOf("%${uri.lastPathSegment}%"))
            CONTACT_LOOKUP -> Triple("view_contacts", "lookup = ?", listOf(uri.pathSegments[2]))
            CONTACT_PHOTO -> Triple("view_data", "_id = (SELECT photo_id FROM view_contacts WHERE _id = ?)", listOf(uri.pathSegments[1]))
            PROFILE -> Triple("view_contacts", "is_profile = 1", emptyList())
            RAW_CONTACTS, PROFILE_RAW_CONTACTS -> byId("raw_contacts", uri)
            DATA -> byId("view_data", uri)
            PHONES -> Triple("view_data", "mimetype = ?", listOf(Phone.CONTENT_ITEM_TYPE))
            EMAILS -> Triple("view_data", "mimetype = ?", listOf(Email.CONTENT_ITEM_TYPE))
            SETTINGS -> Triple("settings", null, emptyList())
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        val (sel, selArgs) = combine(selection, selectionArgs, where, args)
        return db.query(view, projection, sel, selArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        return when (matcher.match(uri)) {
            RAW_CONTACTS, PROFILE_RAW_CONTACTS -> {
                val contactId = db.insertOrThrow("contacts", null, ContentValues().apply {
                    put("is_profile", if (matcher.match(uri) == PROFILE_RAW_CONTACTS) 1 else 0)
                    put(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis())
                })
                row.put(ContactsContract.RawContacts.CONTACT_ID, contactId)
                val rawId = db.insertOrThrow("raw_contacts", null, row)
                db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", arrayOf<Any>("r$rawId", contactId))
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId)
            }
            DATA -> {
                if (row.getAsString(ContactsContract.Data.MIMETYPE) == Phone.CONTENT_ITEM_TYPE && !row.containsKey(Phone.NORMALIZED_NUMBER)) {
                    // This stub only strips non-digits and keeps a leading plus. The Android
                    // provider stores an E.164 form, which can be null when the number cannot be
                    // formatted.
                    row.put(Phone.NORMALIZED_NUMBER, row.getAsString(Phone.NUMBER)?.replace(Regex("(?!^\\+)\\D"), ""))
                }
                val id = db.insertOrThrow("data", null, row)
                touch("SELECT contact_id FROM raw_contacts WHERE _id = ?", arrayOf(row.getAsString(ContactsContract.Data.RAW_CONTACT_ID)))
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)
            }
            SETTINGS -> ContentUris.withAppendedId(uri, db.insertOrThrow("settings", null, row))
            AGGREGATION_EXCEPTIONS -> uri.also { aggregate(row) }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val row = values ?: ContentValues()
        return when (matcher.match(uri)) {
            CONTACTS, CONTACT_ID -> {
                val ids = ids("view_contacts", uri, selection, selectionArgs)
                ids.forEach { id ->
                    db.update("contacts", row, "_id = ?", arrayOf(id))
                    db.update("raw_contacts", row, "contact_id = ?", arrayOf(id))
                }
                touch(ids)
            }
            RAW_CONTACTS -> {
                val ids = ids("raw_contacts", uri, selection, selectionArgs)
                ids.forEach { db.update("raw_contacts", row, "_id = ?", arrayOf(it)) }
                ids.size
            }
            DATA -> {
                val ids = ids("view_data", uri, selection, selectionArgs)
                val contacts = contactIdsOf(ids)
                ids.forEach { db.update("data", row, "_id = ?", arrayOf(it)) }
                touch(contacts)
                ids.size
            }
            AGGREGATION_EXCEPTIONS -> aggregate(row)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        when (matcher.match(uri)) {
            CONTACTS, CONTACT_ID -> {
                val ids = ids("view_contacts", uri, selection, selectionArgs)
                ids.forEach { id ->
                    db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", arrayOf(id))
                    db.delete("raw_contacts", "contact_id = ?", arrayOf(id))
                    db.delete("contacts", "_id = ?", arrayOf(id))
                }
                ids.size
            }
            // Raw contacts are removed at once here. The Android provider, for callers that are
            // not sync adapters, only sets their deleted flag until a sync adapter removes them.
            RAW_CONTACTS -> {
                val ids = ids("raw_contacts", uri, selection, selectionArgs)
                ids.forEach { id ->
                    db.delete("data", "raw_contact_id = ?", arrayOf(id))
                    db.delete("raw_contacts", "_id = ?", arrayOf(id))
                }
                db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)")
                ids.size
            }
            DATA -> {
                val ids = ids("view_data", uri, selection, selectionArgs)
                val contacts = contactIdsOf(ids)
                ids.forEach { db.delete("data", "_id = ?", arrayOf(it)) }
                touch(contacts)
                ids.size
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }

    private fun byId(view: String, uri: Uri) =
        uri.pathSegments.getOrNull(1)?.let { Triple(view, "_id = ?", listOf(it)) } ?: Triple(view, null, emptyList())

    /** The row ids of a table or view that a URI (with an optional /# id) and a selection match. */
    private fun ids(view: String, uri: Uri, selection: String?, selectionArgs: Array<String>?): List<String> {
        val id = uri.pathSegments.getOrNull(1)?.takeIf { it.all(Char::isDigit) }
        val (sel, args) = combine(selection, selectionArgs, id?.let { "_id = ?" }, listOfNotNull(id))
        return db.query(view, arrayOf("_id"), sel, args, null, null, null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
    }

    private fun contactIdsOf(dataIds: List<String>): List<String> = dataIds.mapNotNull { id ->
        db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = (SELECT raw_contact_id FROM data WHERE _id = ?)", arrayOf(id))
            .use { if (it.moveToFirst()) it.getString(0) else null }
    }.distinct()

    private fun touch(contactIds: List<String>): Int {
        contactIds.forEach { touch("?", arrayOf(it)) }
        return contactIds.size
    }

    private fun touch(contactIdQuery: String, args: Array<String?>) = db.execSQL(
        "UPDATE contacts SET contact_last_updated_timestamp = ? WHERE _id = ($contactIdQuery)",
        arrayOf<Any?>(System.currentTimeMillis(), *args),
    )

    /** Keep-together moves the second raw contact's whole contact into the first one's. */
    private fun aggregate(row: ContentValues): Int {
        // Only keep-together is acted on here. Keep-apart and automatic exceptions return 0 and
        // leave contacts unchanged, while the Android provider splits or re-aggregates them.
        if (row.getAsInteger(AggregationExceptions.TYPE) != AggregationExceptions.TYPE_KEEP_TOGETHER) return 0
        val target = contactOfRaw(row.getAsString(AggregationExceptions.RAW_CONTACT_ID1)) ?: return 0
        val source = contactOfRaw(row.getAsString(AggregationExceptions.RAW_CONTACT_ID2)) ?: return 0
        if (target == source) return 0
        db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE contact_id = ?", arrayOf(target, source))
        db.delete("contacts", "_id = ?", arrayOf(source))
        return 1
    }

    private fun contactOfRaw(rawId: String?): String? =
        db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?", arrayOf(rawId)).use { if (it.moveToFirst()) it.getString(0) else null }

    private fun combine(selection: String?, args: Array<String>?, where: String?, whereArgs: List<String>): Pair<String?, Array<String>> {
        val clauses = listOfNotNull(selection?.takeIf(String::isNotBlank)?.let { "($it)" }, where)
        return clauses.joinToString(" AND ").ifEmpty { null } to ((args?.toList() ?: emptyList()) + whereArgs).toTypedArray()
    }

    companion object {
        private const val CONTACTS = 1
        private const val CONTACT_ID = 2
        private const val CONTACT_FILTER = 3
        private const val CONTACT_LOOKUP = 4
        private const val CONTACT_PHOTO = 5
        private const val RAW_CONTACTS = 6
        private const val DATA = 7
        private const val PHONES = 8
        private const val EMAILS = 9
        private const val PROFILE = 10
        private const val PROFILE_RAW_CONTACTS = 11
        private const val SETTINGS = 12
        private const val AGGREGATION_EXCEPTIONS = 13

        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            val authority = ContactsContract.AUTHORITY
            addURI(authority, "contacts", CONTACTS)
            addURI(authority, "contacts/#", CONTACT_ID)
            addURI(authority, "contacts/filter/*", CONTACT_FILTER)
            addURI(authority, "contacts/lookup/*", CONTACT_LOOKUP)
            addURI(authority, "contacts/lookup/*/#", CONTACT_LOOKUP)
            addURI(authority, "contacts/#/photo", CONTACT_PHOTO)
            addURI(authority, "raw_contacts", RAW_CONTACTS)
            addURI(authority, "raw_contacts/#", RAW_CONTACTS)
            addURI(authority, "data", DATA)
            addURI(authority, "data/#", DATA)
            addURI(authority, "data/phones", PHONES)
            addURI(authority, "data/emails", EMAILS)
            addURI(authority, "profile", PROFILE)
            addURI(authority, "profile/raw_contacts", PROFILE_RAW_CONTACTS)
            addURI(authority, "settings", SETTINGS)
            addURI(authority, "aggregation_exceptions", AGGREGATION_EXCEPTIONS)
        }

        private val DATA_COLUMNS = (1..14).joinToString("") { "data$it TEXT, " } + "data15 BLOB"

        /**
         * This schema has in_visible_group fixed at 1 and display_name taken only from a
         * StructuredName row, or null when there is none. The Android provider computes visibility
         * from groups and settings, and falls back to other rows, such as a phone number or an
         * email address, for the display name.
         */
        private val SCHEMA = listOf(
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0, " +
                "custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0, contact_last_updated_timestamp INTEGER, " +
                "is_profile INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, " +
                "account_name TEXT, data_set TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0, " +
                "starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, " +
                "is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, $DATA_COLUMNS)",
            "CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, data_set TEXT, " +
                "ungrouped_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)",
            "CREATE VIEW view_contacts AS SELECT *, CASE WHEN photo_id IS NULL THEN NULL ELSE " +
                "'${ContactsContract.Contacts.CONTENT_URI}/' || _id || '/photo' END AS photo_thumb_uri FROM (SELECT c.*, " +
                "(SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id " +
                "AND d.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}' ORDER BY d._id LIMIT 1) AS display_name, " +
                "(SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id " +
                "AND d.mimetype = '${Photo.CONTENT_ITEM_TYPE}' ORDER BY d._id LIMIT 1) AS photo_id, " +
                "1 AS in_visible_group FROM contacts c)",
            "CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_type AS account_type, " +
                "r.account_name AS account_name, r.sourceid AS sourceid, 1 AS in_visible_group " +
                "FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id",
        )
    }
}
