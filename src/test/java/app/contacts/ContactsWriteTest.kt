/*
 * Robolectric tests of the write calls createContact, insertContacts, updateContact and
 * updateContacts, sent through ContactsHost and checked by reading contacts back with getContact
 * or by querying the host's resolver. They cover which account new rows land in, that an update
 * rewrites only the properties it carries, that large inserts keep input order, and that a
 * rejected batch leaves the stored contact as it was, photo included.
 */
package app.contacts

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentValues
import android.content.OperationApplicationException
import android.provider.ContactsContract
import android.provider.ContactsContract.AggregationExceptions
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.provider.ContactsContract.Settings
import examples.ContactsHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import provider.ContactsProvider

@RunWith(RobolectricTestRunner::class)
class ContactsWriteTest {
    private val host = ContactsHost()
    private val photo = byteArrayOf(1, 2, 3)
    /**
     * Every property get asks for; identifiers are left out.
     */
    private val all = listOf("phones", "emails", "groups", "photo", "isFavorite", "customRingtone", "sendToVoicemail")

    /**
     * Only applyBatch is overridden, so inserts made straight through the resolver, such as
     * addContact, still work while every batch fails.
     */
    class RejectingProvider : ContactsProvider() {
        override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> =
            throw OperationApplicationException("rejected")
    }

    private fun get(id: Any?) = host.call("getContact", mapOf("id" to id, "properties" to all)).value as Map<*, *>

    /**
     * The photo's data bytes, or null when the contact has no photo map.
     */
    private fun photoOf(contact: Map<*, *>) = (contact["photo"] as Map<*, *>?)?.get("data") as ByteArray?

    private fun rawIdsOf(contactId: String) = host.resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID),
        "${RawContacts.CONTACT_ID} = ?", arrayOf(contactId), RawContacts._ID)!!.use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Inserts a Settings row for the account, which the tests then expect new and updated rows to
     * land in.
     */
    private fun setDefaultAccount(type: String, name: String) = host.resolver.insert(Settings.CONTENT_URI,
        ContentValues().apply { put(Settings.ACCOUNT_TYPE, type); put(Settings.ACCOUNT_NAME, name) })

    @Test
    fun createContactWritesEverythingIntoTheDefaultAccount() {
        setDefaultAccount("com.example", "me@example.org")
        val sent = mapOf("displayName" to "Ada", "phones" to listOf("111", "222"), "emails" to listOf("a@example.org"),
            "groups" to listOf("4"), "isFavorite" to true, "customRingtone" to "bell", "sendToVoicemail" to false,
            "photo" to mapOf("data" to photo))
        val id = host.call("createContact", mapOf("contact" to sent)).value
        val contact = get(id)
        // Each sent key but photo comes back equal; the photo is checked by content, as ByteArray
        // equality is by reference.
        for (key in sent.keys - "photo") assertEquals(key, sent[key], contact[key])
        assertArrayEquals(photo, photoOf(contact))
        assertEquals(listOf(mapOf("type" to "com.example", "name" to "me@example.org")), contact["accounts"])
    }

    @Test
    fun insertContactsFlushesAtTheBatchLimitAndKeepsInputOrder() {
        // Under ContactOperations.buildInsertOperations each of these contacts needs 102
        // operations: the raw contact, its name, 99 phones and one photo, 306 for all three.
        val phones = (1..99).map { "$it" }
        // The photo is sent only as highResData, yet it reads back as data.
        val contacts = listOf("Ada", "Bob", "Cy").map { mapOf("displayName" to it, "phones" to phones, "photo" to mapOf("highResData" to photo)) }
        val ids = host.call("insertContacts", mapOf("contacts" to contacts, "account" to mapOf("type" to "t", "name" to "n"))).value as List<*>
        // Ids come back in input order, so each maps to its own name.
        assertEquals(listOf("Ada", "Bob", "Cy"), ids.map { get(it)["displayName"] })
        for (id in ids) {
            assertEquals(phones, get(id)["phones"])
            assertArrayEquals(photo, photoOf(get(id)))
        }
    }

    @Test
    fun updateContactChangesOnlyWhatTheUpdateCarries() {
        val id = host.addContact("Ada", listOf("111"), listOf("a@example.org"))
        // The update carries phones, isFavorite and photo only; emails, left out, must survive.
        assertEquals(null, host.call("updateContact", mapOf("contact" to mapOf("id" to id, "phones" to listOf("999"),
            "isFavorite" to true, "photo" to mapOf("data" to photo)))).error)
        val contact = get(id)
        assertEquals(listOf(listOf("999"), listOf("a@example.org"), true), listOf(contact["phones"], contact["emails"], contact["isFavorite"]))
        assertArrayEquals(photo, photoOf(contact))
        // Without an id the call fails with this message, and an unknown id fails as well.
        assertEquals("Contact ID is required for update", host.call("updateContact", mapOf("contact" to mapOf("phones" to listOf("1")))).error!![1])
        assertEquals("No raw contacts found for contact: 999", host.call("updateContact", mapOf("contact" to mapOf("id" to "999"))).error!![1])
    }

    @Test
    fun updateContactWritesIntoTheRawContactOfTheDefaultAccount() {
        val id = host.addContact("Ada", accountType = "work", accountName = "w")
        // A second contact with the same name in another account; its raw contact is joined to the
        // first below.
        val home = host.addContact("Ada", accountType = "home", accountName = "h")
        host.resolver.update(AggregationExceptions.CONTENT_URI, ContentValues().apply {
            put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
            put(AggregationExceptions.RAW_CONTACT_ID1, rawIdsOf(id)[0])
            put(AggregationExceptions.RAW_CONTACT_ID2, rawIdsOf(home)[0])
        }, null, null)
        setDefaultAccount("home", "h")
        host.call("updateContact", mapOf("contact" to mapOf("id" to id, "phones" to listOf("555"))))
        val rawOfPhone = host.resolver.query(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID), "${Data.DATA1} = ?", arrayOf("555"), null)!!
            .use { it.moveToFirst(); it.getString(0) }
        // Raw ids are ordered by _ID, so index 1 is the home raw contact made second; the phone
        // lands there because home is the default account.
        assertEquals(rawIdsOf(id)[1], rawOfPhone)
    }

    @Test
    fun updateContactsAppliesAllThenWritesPhotosAndMemberships() {
        val ada = host.addContact("Ada", listOf("1"))
        val bob = host.addContact("Bob", listOf("2"))
        host.addData(rawIdsOf(bob)[0], GroupMembership.CONTENT_ITEM_TYPE, "6")
        host.resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, rawIdsOf(bob)[0]); put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE); put(Photo.PHOTO, photo)
        })
        // 150 phones for Ada and 150 emails for Bob; where ContactOperations.buildOperations
        // rewrites a kind, that takes one delete and one insert per value.
        val updates = listOf(mapOf("id" to ada, "phones" to (1..150).map { "$it" }, "photo" to mapOf("data" to photo)),
            mapOf("id" to bob, "displayName" to "Robert", "emails" to (1..150).map { "b$it@x.org" }))
        assertEquals(null, host.call("updateContacts", mapOf("contacts" to updates)).error)
        assertEquals(listOf("Ada", 150), get(ada).let { listOf(it["displayName"], (it["phones"] as List<*>).size) })
        assertArrayEquals(photo, photoOf(get(ada)))
        // Bob keeps his phone and group 6, which the update does not carry.
        assertEquals(listOf("Robert", listOf("2"), 150, listOf("6")),
            get(bob).let { listOf(it["displayName"], it["phones"], (it["emails"] as List<*>).size, it["groups"]) })

        // Adding an update for an unknown id makes the call reply with an error listing that id.
        val missing = host.call("updateContacts", mapOf("contacts" to updates + mapOf("id" to "999")))
        assertEquals("No raw contacts found for contact(s): 999", missing.error!![1])
    }

    @Test
    fun aFailingBatchStopsTheLaterWrites() {
        Robolectric.setupContentProvider(RejectingProvider::class.java, ContactsContract.AUTHORITY)
        val ada = host.addContact("Ada", listOf("1"))
        val reply = host.call("updateContacts", mapOf("contacts" to listOf(mapOf("id" to ada, "phones" to listOf("2"), "photo" to mapOf("data" to photo)))))
        // The batch error carries the provider's message.
        assertEquals("Failed to apply batch: rejected", reply.error!![1])
        // Neither the phone nor the photo changed, so no photo is written once the batch fails.
        assertEquals(listOf("1"), get(ada)["phones"])
        assertEquals(null, photoOf(get(ada)))
    }
}
