/*
 * Loads contacts through ContactLoader using the requested property names, filter, account and
 * limit, and replies with each contact as a map. A missing properties list becomes an empty set,
 * and non-string entries are dropped.
 */
package app.contacts

import contacts.ContactLoader

import android.content.Context

import java.util.concurrent.ExecutorService

import account.AccountData

import common.ChannelHandler
import common.integer
import common.map

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ContactsGetHandler(context: Context, executor: ExecutorService) :
    ChannelHandler(context, executor) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val properties = call.argument<List<*>>("properties")
            ?.filterIsInstance<String>()
            ?.toSet() ?: emptySet()
        val filter = call.map("filter")
        // No default account is substituted here, so a null account goes straight to the loader.
        val account = AccountData.fromMap(
            call.map("account")
        )
        val limit = call.integer("limit")
        val contentResolver = context.contentResolver
        val loadedContacts = ContactLoader.listContacts(
            contentResolver = contentResolver,
            properties = properties,
            filter = filter,
            account = account,
            limit = limit
        )
        val mapContacts = loadedContacts.map { it.toMap() }
        success(result, mapContacts)
    }
}
