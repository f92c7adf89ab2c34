/*
 * The plug-in's start: the host creates it with the application context and hands it every method
 * call. It owns one executor, shared by all handlers, and passes each call to the handler named by
 * the call's method; an unknown method is replied as not implemented.
 */
package app.contacts

import android.content.Context
import common.ChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ContactsPlugin(context: Context) : MethodChannel.MethodCallHandler {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val handlers: Map<String, ChannelHandler> = mapOf(
        "getContacts" to ContactsGetHandler(context, executor),
        "getContact" to GetContactHandler(context, executor),
        "getProfile" to GetProfileHandler(context, executor),
        "getDataRows" to GetDataRowsHandler(context, executor),
        "createContact" to ContactsCreateHandler(context, executor),
        "insertContacts" to ContactsBatchInsertHandler(context, executor),
        "updateContact" to UpdateContactHandler(context, executor),
        "updateContacts" to UpdateContactsHandler(context, executor),
        "deleteContact" to ContactDeleteHandler(context, executor),
        "deleteContacts" to ContactsDeleteBatchHandler(context, executor),
    )

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        handlers[call.method]?.handle(call, result) ?: result.notImplemented()
    }
}
