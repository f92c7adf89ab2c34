/*
 * Robolectric tests of the deleteContact and deleteContacts calls sent through ContactsHost. Each
 * test seeds contacts with addContact, sends a method name and argument map with call, and checks
 * the reply's done, error and notImplemented flags, then the rows left under the host's resolver.
 * In the error replies checked here, index 1 holds the message, index 0 the exception's simple
 * name and index 2 the detail.
 */
package app.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import examples.ContactsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsDeleteTest {
    private val host = ContactsHost()

    /**
     * Registered under the contacts authority it takes the provider's place, and every delete
     * throws with the message disk full; the other calls do nothing.
     */
    class FailingProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = throw IllegalStateException("disk full")
    }

    @Test
    fun deleteContactRemovesItsRawContactsAndData() {
        val id = host.addContact("Ada", listOf("123"))
        val other = host.addContact("Alan")
        assertNull(host.call("deleteContact", mapOf("id" to id)).error)
        assertEquals(listOf(other), ids(Contacts.CONTENT_URI))
        assertEquals(1, host.count(RawContacts.CONTENT_URI))
        // Only Alan's name row should remain: Ada's name and phone rows go with her raw contact.
        assertEquals(1, host.count(Data.CONTENT_URI))
        // An id that matches no contact still ends as done.
        assertTrue(host.call("deleteContact", mapOf("id" to "999")).done)
    }

    @Test
    fun deleteContactsRemovesEveryRawContactOfTheStringIds() {
        val ada = host.addContact("Ada")
        val alan = host.addContact("Alan")
        val grace = host.addContact("Grace")
        // Alan's id goes as a Long and he is the one left afterwards, so only the String ids are
        // deleted.
        val reply = host.call("deleteContacts", mapOf("ids" to listOf(ada, alan.toLong(), grace)))
        assertEquals(listOf(true, null), listOf(reply.done, reply.error))
        assertEquals(listOf(alan), ids(Contacts.CONTENT_URI))
        assertEquals(listOf(true, null), host.call("deleteContacts", mapOf("ids" to emptyList<String>())).let { listOf(it.done, it.error) })
    }

    @Test
    fun deleteContactsRepliesAProviderFailureAsAnError() {
        Robolectric.setupContentProvider(FailingProvider::class.java, ContactsContract.AUTHORITY)
        val reply = host.call("deleteContacts", mapOf("ids" to listOf("1")))
        assertEquals("Failed to delete contacts: disk full", reply.error!![1])
    }

    @Test
    fun anEscapingExceptionIsRepliedThroughDescribeExceptionAndUnknownMethodsAreNotImplemented() {
        // Without an id the call throws NullPointerException, which comes back as its simple name,
        // a message, and a detail starting with the cause and stack trace.
        val error = host.call("deleteContact", mapOf("name" to "Ada")).error!!
        assertEquals("NullPointerException", error[0])
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.NullPointerException"))
        assertTrue(host.call("exportContacts").notImplemented)
    }

    private fun ids(uri: Uri) = host.resolver.query(uri, arrayOf("_id"), null, null, null)!!.use { c ->
        buildList { while (c.moveToNext()) add(c.getString(0)) }
    }
}
