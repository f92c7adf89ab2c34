/*
 * Replies with every data row of one contact, grouped by MIME type, or null when it has none.
 */
package app.contacts

import android.content.Context
import common.ChannelHandler
import contacts.ContactLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class GetDataRowsHandler(context: Context, executor: ExecutorService) : ChannelHandler(context, executor) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id")!!
        success(result, ContactLoader.getDataRows(context.contentResolver, id))
    }
}
