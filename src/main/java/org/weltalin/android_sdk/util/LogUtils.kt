/*
 * Sends log messages at Android priorities to logcat and, when remote is set, to the shared Logger
 * instance. Any message below Logger.threshold is dropped. The remote copy gets a one-letter
 * priority prefix that the logcat copy lacks. The file also sets up ACRA with JSON reports and
 * turns strings, arrays, iterables and maps into kotlinx JSON elements, recursing through nested
 * values.
 */
package org.weltalin.android_sdk.util

import android.app.Application
import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.acra.ACRA
import org.acra.ktx.initAcra
import org.acra.data.StringFormat

fun logv(str: String, remote: Boolean = true){
    log(str, Log.VERBOSE, remote = remote)
}
fun logd(str: String, remote: Boolean = true){
    log(str, Log.DEBUG, remote = remote)
}
fun logi(str: String, remote: Boolean = true){
    log(str, Log.INFO, remote = remote)
}
fun logw(str: String, remote: Boolean = true){
    log(str, Log.WARN, remote = remote)
}
fun loge(str: String, remote: Boolean = true){
    log(str, Log.ERROR, remote = remote)
}
/**
 * Priorities are compared as numbers. With the threshold at Log.WARN (5), a DEBUG (3) message is
 * dropped and an ERROR (6) message passes.
 */
fun log(str: String, priority: Int = Log.DEBUG, remote: Boolean = true){
    val s = priority2str(priority) + " $str"
    if (priority >= Logger.threshold) {
        Log.println(priority, Logger.TAG, str)
        if (remote)
            // If no Logger has been initialised, instance is null and the remote copy is skipped
            // without error.
            Logger.instance?.log(s)
    }
}
fun logw(str: String, e: Throwable, remote: Boolean = true){
    log(str, e, Log.WARN, remote)
}
fun loge(str: String, e: Throwable, remote: Boolean = true){
    log(str, e, Log.ERROR, remote)
}
fun log(str: String, e: Throwable, priority: Int = Log.ERROR, remote: Boolean = true){
    val s = priority2str(priority) + " $str"
    if (priority >= Logger.threshold) {
        logcat(priority, str, e)
        // The stack trace goes to standard error as well as into the logcat entry.
        e.printStackTrace()
        if (remote)
            Logger.instance?.log(s, e)
    }
}
/**
 * VERBOSE, ASSERT and any unknown priority all go through Log.v.
 */
private fun logcat(priority: Int, msg: String, e: Throwable? = null): Int {
    return when (priority) {
        Log.DEBUG -> Log.d(Logger.TAG, msg, e)
        Log.INFO -> Log.i(Logger.TAG, msg, e)
        Log.WARN -> Log.w(Logger.TAG, msg, e)
        Log.ERROR -> Log.e(Logger.TAG, msg, e)
        else -> Log.v(Logger.TAG, msg, e)
    }
}
/**
 * Unknown priorities map to U, so priority 42 with "hi" becomes "U hi".
 */
private fun priority2str(priority: Int): String{
    return when (priority) {
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.ERROR -> "E"
        Log.VERBOSE -> "V"
        Log.ASSERT -> "A"
        else -> "U"
    }
}

fun Application.setupAcra(){
    initAcra {
        reportFormat = StringFormat.JSON
        // DEV_LOGGING is a global ACRA flag; here it is set inside the config block.
        ACRA.DEV_LOGGING = true
    }
}

fun String.toJson(): JsonObject {
    // Throws if the string is not valid JSON or its top level is not an object.
    return Json.decodeFromString(JsonObject.serializer(), this)}
fun Array<out Any?>.toJsonArray(): JsonArray {
    // Each item goes through toJsonElement, so unsupported items become JsonNull instead of
    // failing.
    val array = map(::toJsonElement)
    return JsonArray(array)
}

fun Iterable<Any?>.toJsonArray(): JsonArray {
    val array = map(::toJsonElement)
    return JsonArray(array)
}
/**
 * A Set is not a List, so it falls to JsonNull like null and other types.
 */
fun toJsonElement(element: Any?): JsonElement = when (element) {
    is Number -> JsonPrimitive(element)
    is Boolean -> JsonPrimitive(element)
    is String -> JsonPrimitive(element)
    is Map<*,*> -> {
        element.toJsonObject()
    }
    is Array<*> -> element.toJsonArray()
    is List<*> -> element.toJsonArray()
    is JsonElement -> element
    else -> JsonNull
}
fun Map<*,*>.toJsonObject(): JsonObject {
    // Keys are turned into strings, so a null key becomes "null". Keys with the same text collapse
    // into one, and the later entry wins.
    return mapKeys { it.key.toString() }.mapValues { toJsonElement(it.value) }.let(::JsonObject)
}
