/*
 * Base of the method-channel handlers. handle runs onMethodCall on the plug-in's executor, and
 * every reply goes back on the main looper, where the host expects it. An exception that escapes
 * onMethodCall is replied as an error made of DeepUtils.describeException's three strings.
 */
package common

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import unnamed.DeepUtils

abstract class ChannelHandler(protected val context: Context, private val executor: ExecutorService) {
    private val mainHandler = Handler(Looper.getMainLooper())

    abstract fun onMethodCall(call: MethodCall, result: MethodChannel.Result)

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        executor.execute {
            try {
                onMethodCall(call, result)
            } catch (e: Exception) {
                val (code, message, details) = DeepUtils.describeException(e)
                mainHandler.post { result.error(code, message, details) }
            }
        }
    }

    protected fun success(result: MethodChannel.Result, value: Any?) {
        mainHandler.post { result.success(value) }
    }

    protected fun error(result: MethodChannel.Result, message: String) {
        mainHandler.post { result.error(ERROR_CODE, message, null) }
    }

    companion object {
        private const val ERROR_CODE = "CONTACTS_ERROR"
    }
}
