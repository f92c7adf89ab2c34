/*
 * The host's part for the contacts plug-in under Robolectric, shared by ContactsExample and the
 * tests: it registers the contacts provider stand-in, puts contacts into it as the device's own
 * data, creates ContactsPlugin with the application context, sends method calls and waits for each
 * reply on the main looper.
 */
package examples

import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import app.contacts.ContactsPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import provider.ContactsProvider

/**
 * Every call and every insert goes through the same application context, so the data added here is
 * what the plug-in's handlers query through that context's resolver.
 */
class ContactsHost {
    val context = RuntimeEnvironment.getApplication()!!
    val resolver = context.contentResolver!!
    /**
     * Registering the provider under ContactsContract.AUTHORITY sends every ContactsContract URI
     * of this resolver to it, so it must be set up before addContact or any call uses the
     * resolver.
     */
    val provider: ContactsProvider = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    val plugin = ContactsPlugin(context)

    /**
     * Reply collects the one reply of a call. done is volatile so that the waiting loop in call
     * sees it whichever thread sets it, and each method sets its own field before done.
     */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
        var value: Any? = null
        var error: List<Any?>? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = listOf(errorCode, errorMessage, errorDetails); done = true
        }
        override fun notImplemented() { notImplemented = true; done = true }
        // An error prints only its message, the second of the three stored values; otherwise the
        // value prints, which is "null" when nothing arrived.
        override fun toString() = if (error != null) "error ${error!![1]}" else if (notImplemented) "not implemented" else "$value"
    }

    /**
     * Handlers run on the plug-in's executor and post their replies to the main looper. idle()
     * runs whatever has been posted there, and the 2 ms sleep lets the executor thread progress.
     * If no reply comes within 10,000 ms, the Reply is returned with done still false.
     */
    fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        plugin.onMethodCall(MethodCall(method, arguments), reply)
        val deadline = System.currentTimeMillis() + 10_000
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return reply
    }

    /** Adds a raw contact with its name, phones and emails; returns the id of its contact. */
    fun addContact(name: String, phones: List<String> = emptyList(), emails: List<String> = emptyList(),
                   accountType: String? = null, accountName: String? = null): String {
        // A null type and name leave the raw contact outside any account, which AccountProvider
        // treats as the device's local account.
        val rawUri = resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            put(RawContacts.ACCOUNT_TYPE, accountType)
            put(RawContacts.ACCOUNT_NAME, accountName)
        })!!
        val rawId = rawUri.lastPathSegment!!
        addData(rawId, StructuredName.CONTENT_ITEM_TYPE, name)
        phones.forEach { addData(rawId, Phone.CONTENT_ITEM_TYPE, it) }
        emails.forEach { addData(rawId, Email.CONTENT_ITEM_TYPE, it) }
        // The contact id differs from the raw contact id, so it is read back from the raw
        // contact's CONTACT_ID column in the first row.
        return resolver.query(rawUri, arrayOf(RawContacts.CONTACT_ID), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
    }

    /**
     * Each value becomes its own Data row with the value in DATA1, the column that
     * ContactCursorMapper.mapDataRow reads for phones, emails and groups.
     */
    fun addData(rawId: String, mimeType: String, data1: String) {
        resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
            put(ContactsContract.Data.MIMETYPE, mimeType)
            put(ContactsContract.Data.DATA1, data1)
        })
    }

    /**
     * A null projection and a null selection count every row that the URI returns.
     */
    fun count(uri: android.net.Uri): Int = resolver.query(uri, null, null, null, null)!!.use { it.count }
}
