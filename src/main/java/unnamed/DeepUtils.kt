/*
 * Compares values structurally, recursing through primitive and object arrays, lists and maps, and
 * flattens a throwable into three report strings.
 */
package unnamed

import android.util.Log

object DeepUtils {
    /**
     * Performs a deep equality check between two objects.
     * Handles primitive and object arrays, lists, maps, and other objects.
     */
    fun deepEquals(a: Any?, b: Any?): Boolean {
        return when {
            a is ByteArray && b is ByteArray -> a.contentEquals(b)
            a is IntArray && b is IntArray -> a.contentEquals(b)
            a is LongArray && b is LongArray -> a.contentEquals(b)
            a is DoubleArray && b is DoubleArray -> a.contentEquals(b)
            // Elements are compared through deepEquals, so nested arrays are matched by content
            // rather than by identity.
            a is Array<*> && b is Array<*> -> {
                if (a.size != b.size) return false
                a.indices.all { deepEquals(a[it], b[it]) }
            }
            a is List<*> && b is List<*> -> {
                if (a.size != b.size) return false
                a.indices.all { deepEquals(a[it], b[it]) }
            }
            a is Map<*, *> && b is Map<*, *> -> {
                if (a.size != b.size) return false
                // containsKey is needed because b[key] is also null when a key is absent, which
                // would wrongly match a null value in a. Equal sizes plus every key of a found in
                // b means the key sets match.
                a.all { (key, value) -> b.containsKey(key) && deepEquals(value, b[key]) }
            }
            else -> a == b
        }
    }

    /**
     * Describes an exception as its class name, its string form, and its cause with stack trace.
     */
    fun describeException(exception: Throwable): List<String> = listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
    )
}
