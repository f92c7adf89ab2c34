/*
 * Typed readers of method-call arguments.
 */
package common

import io.flutter.plugin.common.MethodCall

/**
 * Only the outer type is checked at runtime: a missing key gives null, and a value that is not a
 * Map throws ClassCastException.
 */
@Suppress("UNCHECKED_CAST")
fun MethodCall.map(key: String): Map<String, Any?>? = argument<Any?>(key) as Map<String, Any?>?

fun MethodCall.integer(key: String): Int? = argument<Number?>(key)?.toInt()
