/*
 * Example of the contacts plug-in as its host uses it: contacts on the device, then method calls
 * and their replies. Run: mvn -q test -Dtest=ContactsExample
 */
package examples

import android.provider.ContactsContract.Contacts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsExample {
    @Test
    fun run() {
        val host = ContactsHost()
        val ada = host.addContact("Ada Lovelace", listOf("+44 20 7946 0018"), listOf("ada@example.org"), "com.example", "ada@example.org")
        val alan = host.addContact("Alan Turing", listOf("+44 161 496 0754"))
        val grace = host.addContact("Grace Hopper", emails = listOf("grace@example.org"))
        println("device contacts: ada $ada, alan $alan, grace $grace")

        println("deleteContact $alan: ${host.call("deleteContact", mapOf("id" to alan))}")
        println("deleteContacts [$ada, $grace]: ${host.call("deleteContacts", mapOf("ids" to listOf(ada, grace)))}")
        println("contacts left: ${host.count(Contacts.CONTENT_URI)}")
        println("unknownMethod: ${host.call("unknownMethod")}")
        host.provider.shutdown()
    }
}
