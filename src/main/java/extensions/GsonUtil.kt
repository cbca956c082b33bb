package extensions

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

/** Reads JSON into objects, giving null instead of throwing for JSON of another shape. */
object GsonUtil {

    @JvmStatic
    fun <T> fromJson(gson: Gson, json: JsonElement?, type: Class<T>): T? =
        try {
            json?.let { gson.fromJson(it, type) }
        } catch (e: JsonParseException) {
            null
        }

    @JvmStatic
    fun <T> fromJsonObject(gson: Gson, json: JsonElement?, type: Class<T>): T? = fromJson(gson, json, type)

    @JvmStatic
    fun <T> fromJson(gson: Gson, json: String?, type: Class<T>): T? =
        try {
            json?.let { gson.fromJson(it, type) }
        } catch (e: JsonParseException) {
            null
        }
}
