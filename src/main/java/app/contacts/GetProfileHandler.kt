/*
 * Replies with the device owner's profile contact, loaded with the requested properties, or an
 * error when the device has no profile.
 */
package app.contacts

import android.content.Context
import common.ChannelHandler
import contacts.ContactLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class GetProfileHandler(context: Context, executor: ExecutorService) : ChannelHandler(context, executor) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val properties = call.argument<List<*>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
        val profile = ContactLoader.getProfile(context.contentResolver, properties)
        if (profile != null) {
            success(result, profile.toMap())
        } else {
            error(result, "No profile found")
        }
    }
}
