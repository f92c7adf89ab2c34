/*
 * Deletes one contact by appending its ID string to the Contacts URI, then replies success
 * regardless of the delete count, including zero.
 */
package app.contacts

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract.Contacts

import java.util.concurrent.ExecutorService

import common.ChannelHandler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ContactDeleteHandler(context: Context, executor: ExecutorService) :
    ChannelHandler(context, executor) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val contactId = call.argument<String>("id")!!

        context.contentResolver.delete(
            Uri.withAppendedPath(Contacts.CONTENT_URI, contactId),
            null,
            null
        )
        success(result, null)
    }
}
