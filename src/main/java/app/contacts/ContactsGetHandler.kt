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

import c3.i
import c3.j_2

class ContactsGetHandler(context: Context, executor: ExecutorService) :
    ChannelHandler(context, executor) {

    override fun onMethodCall(call: i, result: j_2.d) {
        val properties = (call.a("properties") as List<*>?)
            ?.filterIsInstance<String>()
            ?.toSet() ?: emptySet()
        val filter = call.map("filter")
        // No default account is substituted here, so a null account goes straight to the loader.
        val account = AccountData.fromMap(
            call.map("account")
        )
        val limit = call.integer("limit")
        val contentResolver = context.contentResolver
        val loadedContacts = ContactLoader.loadContacts(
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
