/*
 * Handles a method-channel request for a single contact. It reads the id, the requested
 * properties, an optional account, optional raw contact ids and a lookup flag from the call. It
 * then loads the contact through ContactLoader using the context's content resolver and replies
 * with the contact's map form or a not-found error.
 */
package app.contacts

import account.AccountData
import android.content.Context
import common.ChannelHandler
import contacts.ContactLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class GetContactHandler(
    context: Context,
    executor: ExecutorService
) : ChannelHandler(context, executor) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The !! means a call without an id throws instead of replying with an error.
        val id = call.argument<String>("id")!!
        // Non-string entries are dropped, and a missing list becomes an empty set.
        val properties = call.argument<List<*>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
        val account = call.argument<Map<String, Any>?>("account").let(AccountData::fromMap)
        val rawContactIds = call.argument<List<*>>("rawContactIds")?.filterIsInstance<Long>()?.map(Long::toString)
        val lookup = call.argument<Boolean>("lookup") ?: false

        val contact = ContactLoader.getContact(
            context.contentResolver,
            id,
            properties,
            account,
            rawContactIds,
            lookup
        )

        if (contact != null) {
            success(result, contact.toMap())
        } else {
            error(result, "Contact with ID $id not found")
        }
    }
}
