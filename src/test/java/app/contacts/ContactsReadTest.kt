/*
 * Robolectric tests of the read calls getContacts, getContact, getProfile and getDataRows, sent
 * through ContactsHost. Contacts are seeded with addContact and addData or inserted straight
 * through the host's resolver, and each reply's value is read as lists and maps keyed like
 * ContactInfo.toMap. They pin down sort order, which filter key wins, which properties come back
 * unasked, how rows of two raw contacts join into one contact, and the error messages for missing
 * contacts and profiles.
 */
package app.contacts

import android.content.ContentValues
import android.provider.ContactsContract.AggregationExceptions
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Profile
import android.provider.ContactsContract.RawContacts
import android.util.Base64
import examples.ContactsHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsReadTest {
    private val host = ContactsHost()
    private val photo = byteArrayOf(9, 8, 7)

    /**
     * The contact's first raw contact id; each contact here has just one when this is called.
     */
    private fun rawIdOf(contactId: String) = host.resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID),
        "${RawContacts.CONTACT_ID} = ?", arrayOf(contactId), null)!!.use { it.moveToFirst(); it.getString(0) }

    /**
     * Inserts a Photo row holding photo straight into the data table, outside the call under test.
     */
    private fun addPhoto(rawId: String) = host.resolver.insert(Data.CONTENT_URI, ContentValues().apply {
        put(Data.RAW_CONTACT_ID, rawId)
        put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
        put(Photo.PHOTO, photo)
    })

    @Suppress("UNCHECKED_CAST")
    private fun getContacts(vararg args: Pair<String, Any?>) =
        host.call("getContacts", mapOf(*args)).value as List<Map<String, Any?>>

    private fun names(vararg args: Pair<String, Any?>) = getContacts(*args).map { it["displayName"] }

    @Test
    fun getContactsSortsFiltersAndLoadsTheRequestedProperties() {
        // Carl is added first yet the reply lists him last: contacts come back sorted by display
        // name.
        val carl = host.addContact("Carl", listOf("555 0100"), accountType = "work", accountName = "c@work")
        host.addContact("Ada", listOf("+44 20 7946"), listOf("ada@example.org"), "work", "a@work")
        // Carl's raw contact joins group 7, the only match for the group filter below.
        host.addData(rawIdOf(carl), GroupMembership.CONTENT_ITEM_TYPE, "7")
        host.addContact("Bob", emails = listOf("bob@example.org"))

        val all = getContacts("properties" to listOf("phones", "emails"))
        assertEquals(listOf("Ada", "Bob", "Carl"), all.map { it["displayName"] })
        assertEquals(listOf(listOf("+44 20 7946"), listOf("ada@example.org")), listOf(all[0]["phones"], all[0]["emails"]))
        // Kinds not asked for, isFavorite included, come back null.
        assertEquals(listOf(null, null, null), listOf(all[0]["groups"], all[0]["photo"], all[0]["isFavorite"]))
        // Accounts come back though not requested, one map of type and name.
        assertEquals(listOf(mapOf("type" to "work", "name" to "a@work")), all[0]["accounts"])

        assertEquals(listOf("Carl"), names("filter" to mapOf("id" to listOf(carl))))
        // Name matching ignores case, bo finding Bob; phone and email match a part of the value,
        // group the row id, and account the exact type and name pair.
        assertEquals(listOf("Bob"), names("filter" to mapOf("name" to "bo")))
        assertEquals(listOf("Carl"), names("filter" to mapOf("phone" to "0100")))
        assertEquals(listOf("Bob"), names("filter" to mapOf("email" to "bob@")))
        assertEquals(listOf("Carl"), names("filter" to mapOf("group" to "7")))
        assertEquals(listOf("Ada"), names("account" to mapOf("type" to "work", "name" to "a@work")))
        assertEquals(listOf("Carl"), names("account" to mapOf("type" to "work", "name" to "c@work"), "limit" to 1))
        // The limit applies after sorting, so 2 keeps the first two names.
        assertEquals(listOf("Ada", "Bob"), names("limit" to 2))
    }

    @Test
    fun aFilterUsesOnlyItsFirstKeyInOrder() {
        host.addContact("Ada", listOf("111"))
        host.addContact("Bob", listOf("222"))
        // Only one filter key applies, picked by a fixed precedence and not by map order: name
        // beats phone here, so Ada comes back rather than Bob.
        assertEquals(listOf("Ada"), names("filter" to mapOf("phone" to "222", "name" to "Ada")))
        // An id list outranks name, and even when empty it matches nothing rather than lifting the
        // filter.
        assertEquals(emptyList<String>(), names("filter" to mapOf("id" to emptyList<String>(), "name" to "Ada")))
    }

    @Test
    fun photoAloneComesThroughTheThumbnailAndSeveralKindsMergeIntoOneContact() {
        val id = host.addContact("Ada", listOf("111"), listOf("a@example.org"))
        addPhoto(rawIdOf(id))
        host.addData(rawIdOf(id), GroupMembership.CONTENT_ITEM_TYPE, "3")
        assertArrayEquals(photo, (getContacts("properties" to listOf("photo"))[0]["photo"] as Map<*, *>)["data"] as ByteArray)
        // Four kinds asked at once still give one contact holding each kind's values.
        val ada = getContacts("properties" to listOf("phones", "emails", "groups", "photo"))[0]
        assertEquals(listOf(listOf("111"), listOf("a@example.org"), listOf("3")), listOf(ada["phones"], ada["emails"], ada["groups"]))
        assertArrayEquals(photo, (ada["photo"] as Map<*, *>)["data"] as ByteArray)
    }

    @Test
    fun getContactByIdOrLookupKey() {
        val id = host.addContact("Ada", listOf("111"))
        val contact = host.call("getContact", mapOf("id" to id, "properties" to listOf("phones"))).value as Map<*, *>
        assertEquals(listOf("Ada", listOf("111")), listOf(contact["displayName"], contact["phones"]))
        // With lookup true the id is read as a lookup key, here the one the first reply returned.
        val byLookup = host.call("getContact", mapOf("id" to contact["lookupKey"], "lookup" to true)).value as Map<*, *>
        assertEquals(id, byLookup["id"])
        // The error message names the missing id.
        assertEquals("Contact with ID 999 not found", host.call("getContact", mapOf("id" to "999")).error!![1])
    }

    @Test
    fun aContactWithTwoRawContactsHasTheAccountsAndIdentifiersOfEach() {
        val id = host.addContact("Ada", accountType = "work", accountName = "a@work")
        val other = host.addContact("Ada L", listOf("222"), accountType = "home", accountName = "a@home")
        val first = rawIdOf(id)
        val second = rawIdOf(other)
        // A keep-together exception joins both raw contacts into the contact id, so its reply
        // covers both.
        host.resolver.update(AggregationExceptions.CONTENT_URI, ContentValues().apply {
            put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
            put(AggregationExceptions.RAW_CONTACT_ID1, first)
            put(AggregationExceptions.RAW_CONTACT_ID2, second)
        }, null, null)
        val contact = host.call("getContact", mapOf("id" to id, "properties" to listOf("identifiers", "phones"))).value as Map<*, *>
        // The phone lives only on the second raw contact yet shows on the joined contact.
        assertEquals(listOf("222"), contact["phones"])
        assertEquals(listOf(mapOf("type" to "work", "name" to "a@work"), mapOf("type" to "home", "name" to "a@home")), contact["accounts"])
        assertEquals(listOf(first, second), (contact["identifiers"] as List<*>).map { (it as Map<*, *>)["rawId"] })
        // rawContactIds, sent as Longs, limits the data rows to the first raw contact, which has
        // no phone, so phones is an empty list, not null.
        val onlyFirst = host.call("getContact", mapOf("id" to id, "properties" to listOf("phones"), "rawContactIds" to listOf(first.toLong()))).value as Map<*, *>
        assertEquals(emptyList<String>(), onlyFirst["phones"])
    }

    @Test
    fun getProfileGivesTheOwnerOrAnError() {
        // With no profile the reply is an error, and the ordinary contact added next does not
        // count as one.
        assertEquals("No profile found", host.call("getProfile").error!![1])
        host.addContact("Someone")
        // The profile's raw contact is made through the profile URI with empty values; its name
        // and email rows follow.
        val rawId = host.resolver.insert(Profile.CONTENT_RAW_CONTACTS_URI, ContentValues())!!.lastPathSegment!!
        host.addData(rawId, StructuredName.CONTENT_ITEM_TYPE, "Me")
        host.addData(rawId, Email.CONTENT_ITEM_TYPE, "me@example.org")
        val profile = host.call("getProfile", mapOf("properties" to listOf("emails"))).value as Map<*, *>
        assertEquals(listOf("Me", listOf("me@example.org")), listOf(profile["displayName"], profile["emails"]))
    }

    @Test
    fun getDataRowsGroupsRowsByMimeTypeWithBlobsAsBase64() {
        val id = host.addContact("Ada", listOf("111", "222"))
        addPhoto(rawIdOf(id))
        @Suppress("UNCHECKED_CAST")
        val rows = host.call("getDataRows", mapOf("id" to id)).value as Map<String, List<Map<String, Any?>>>
        // Keys keep the order name, phone, photo, rows within a type keep theirs, and blobs come
        // as Base64 with no line breaks.
        assertEquals(listOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE), rows.keys.toList())
        assertEquals(listOf("111", "222"), rows[Phone.CONTENT_ITEM_TYPE]!!.map { it[Data.DATA1] })
        assertEquals(Base64.encodeToString(photo, Base64.NO_WRAP), rows[Photo.CONTENT_ITEM_TYPE]!![0][Photo.PHOTO])
        // An unknown id gives a null value.
        assertNull(host.call("getDataRows", mapOf("id" to "999")).value)
    }
}
