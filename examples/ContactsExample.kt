/*
 * Example of the contacts plug-in as its host uses it: contacts on the device, then method calls
 * and their replies. Run: mvn -q test -Dtest=ContactsExample
 */
package examples

import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Profile
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies Android's framework classes on the JVM, so the content resolver, the main
 * looper and the ContactsContract constants work inside a plain unit test.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsExample {
    @Test
    fun run() {
        // The host holds one provider and one plug-in for the whole run, so the contacts added
        // below are the data that every later call reads and changes.
        val host = ContactsHost()
        // Only this contact is put in an account, and the filtered getContacts call below asks for
        // that same account type and name.
        val ada = host.addContact("Ada Lovelace", listOf("+44 20 7946 0018"), listOf("ada@example.org"), "com.example", "ada@example.org")
        val alan = host.addContact("Alan Turing", listOf("+44 161 496 0754"))
        val grace = host.addContact("Grace Hopper", emails = listOf("grace@example.org"))
        println("device contacts: ada $ada, alan $alan, grace $grace")

        // Inserting empty values into the profile's raw contacts URI creates a raw contact for the
        // device owner, and its id is the URI's last segment; the structured name added next gives
        // the getProfile call below a profile to load.
        val me = host.resolver.insert(Profile.CONTENT_RAW_CONTACTS_URI, ContentValues())!!.lastPathSegment!!
        host.addData(me, StructuredName.CONTENT_ITEM_TYPE, "Device Owner")

        // One property list, used by the first getContacts call and again to read back the created
        // contact.
        val everything = listOf("phones", "emails", "groups", "photo", "identifiers", "isFavorite")
        println("getContacts: ${host.call("getContacts", mapOf("properties" to everything))}")
        println("getContacts named 'a' in com.example, at most 1: " +
            host.call("getContacts", mapOf("filter" to mapOf("name" to "a"), "account" to mapOf("type" to "com.example", "name" to "ada@example.org"), "limit" to 1)))
        println("getContact $grace: ${host.call("getContact", mapOf("id" to grace, "properties" to listOf("emails")))}")
        println("getContact 999: ${host.call("getContact", mapOf("id" to "999"))}")
        println("getProfile: ${host.call("getProfile", mapOf("properties" to listOf("phones")))}")
        println("getDataRows $ada: ${host.call("getDataRows", mapOf("id" to ada))}")

        // call returns only once the reply is done or its wait runs out, so .value already holds
        // createContact's reply when the next line reads the contact back.
        val created = host.call("createContact", mapOf("contact" to mapOf("displayName" to "Katherine Johnson",
            "phones" to listOf("+1 757 555 0199"), "isFavorite" to true, "photo" to mapOf("data" to byteArrayOf(1, 2, 3))),
            "account" to mapOf("type" to "com.example", "name" to "kj@example.org"))).value
        println("createContact: $created, read back: ${host.call("getContact", mapOf("id" to created, "properties" to everything))}")
        val inserted = host.call("insertContacts", mapOf("contacts" to listOf(mapOf("displayName" to "Mary Jackson"), mapOf("displayName" to "Dorothy Vaughan"))))
        println("insertContacts: $inserted")
        println("updateContact $ada: ${host.call("updateContact", mapOf("contact" to mapOf("id" to ada, "emails" to listOf("countess@example.org"))))}")
        // The insertContacts reply is cast to a list and each element is sent back as an id with a
        // custom ringtone, so that reply must be a list.
        println("updateContacts: ${host.call("updateContacts", mapOf("contacts" to (inserted.value as List<*>).map { mapOf("id" to it, "customRingtone" to "chime") }))}")
        println("updateContact 999: ${host.call("updateContact", mapOf("contact" to mapOf("id" to "999")))}")
        // This read shows the ringtones set just above and the first contact's email as
        // updateContact left it.
        println("getContacts after the writes: ${host.call("getContacts", mapOf("properties" to listOf("emails", "customRingtone")))}")

        println("deleteContact $alan: ${host.call("deleteContact", mapOf("id" to alan))}")
        println("deleteContacts [$ada, $grace]: ${host.call("deleteContacts", mapOf("ids" to listOf(ada, grace)))}")
        println("contacts left: ${host.count(Contacts.CONTENT_URI)}")
        // No handler is registered under this name, so ContactsPlugin replies notImplemented and
        // Reply prints "not implemented".
        println("unknownMethod: ${host.call("unknownMethod")}")
        host.provider.shutdown()
    }
}
