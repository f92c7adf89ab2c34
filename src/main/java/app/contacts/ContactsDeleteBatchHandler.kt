/*
 * Deletes every raw contact belonging to the given contact IDs. It works through the chunks
 * produced by ContactsBridge.forEachBatch, issuing one CONTACT_ID IN (...) delete per chunk.
 * Non-string entries are dropped, an empty list replies success at once, and any exception replies
 * with an error.
 */
package app.contacts

import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract.RawContacts

import java.util.concurrent.ExecutorService

import common.ChannelHandler
import common.ContactsBridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class ContactsDeleteBatchHandler(
    context: Context,
    executor: ExecutorService
) : ChannelHandler(context, executor) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ids = call.argument<Iterable<*>>("ids")!!.filterIsInstance<String>()
        if (ids.isEmpty()) return success(result, null)
        val resolver = context.contentResolver
        try {
            ContactsBridge.forEachBatch(ids) { batch -> deleteBatch(resolver, batch) }
            success(result, null)
        } catch (e: Exception) {
            error(result, "Failed to delete contacts: ${e.message}")
        }
    }

    private fun deleteBatch(resolver: ContentResolver, batch: List<String>) {
        val placeholders = batch.joinToString(",") { "?" }
        // One placeholder per ID; three IDs give "contact_id IN (?,?,?)", bound to the IDs as
        // strings.
        val selection = "${RawContacts.CONTACT_ID} IN ($placeholders)"

        resolver.delete(
            RawContacts.CONTENT_URI,
            selection,
            batch.toTypedArray()
        )
    }
}
