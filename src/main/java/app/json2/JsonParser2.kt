/*
 * Wraps a JSONObject, parsed from a string or taken as given, and reads typed values by key,
 * returning defaults instead of throwing. Null input and parse failures give an empty object, so
 * every reader works on a non-null json. Nested objects and arrays come back as JsonParser2 or
 * JsonArrayParser, which lets a caller walk a document without null checks. getString and
 * getStringOrDefault both end in getRawString, which does the lookup.
 */
package app.json2

import com.calvelia.nfresponder.apis.utils.threading.ThresholdStopwatch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonParser2 {
    private val json: JSONObject

    @JvmOverloads
    constructor(fromString: String? = null) {
        json = parse(fromString)
    }

    constructor(jsonObject: JSONObject?)
    {
        json = jsonObject ?: JSONObject()
    }

    companion object {
        private fun parse(fromString: String?): JSONObject {
            // Parsing is timed, and a message is printed when the stopwatch reports more than 100.
            val checkExecution = ThresholdStopwatch()
            // Both null and an empty string give an empty object without an attempt to parse.
            val json = if (fromString.isNullOrEmpty()) {
                JSONObject()
            } else {
                try {
                    JSONObject(fromString)
                } catch (e: JSONException) {
                    JSONObject()
                }
            }
            checkExecution.printIfOver(100, "JsonParser takes long")
            return json
        }
    }

    fun <T> getList(key: String, containedPrimitive: Class<T>): kotlin.collections.ArrayList<T> {
        val mList = java.util.ArrayList<T>()
        try {
            val mArray = json.getJSONArray(key)
            for (i in 0 until mArray.length()) {
                val element = mArray.get(i)
                val target = boxedType(containedPrimitive)
                // org.json returns small integers as Int, so they are widened when Long is
                // requested; otherwise a Long list from [1,2] would fail the cast. Any other type
                // mismatch throws ClassCastException, which ends the loop and returns the elements
                // gathered so far. A missing key or a non-array value gives an empty list.
                val value = if (element is Int && target == Long::class.javaObjectType) element.toLong() else element
                @Suppress("UNCHECKED_CAST")
                val casted = target.cast(value) as T?
                if (casted != null) {
                    mList.add(casted)
                }
            }
        } catch (e: Exception) {
            // NOOP
        }
        return mList
    }

    private fun boxedType(type: Class<*>): Class<*> =
        if (type.isPrimitive) type.kotlin.javaObjectType else type

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return try {
            json.optBoolean(key, defaultValue)
        } catch (e: JSONException) {
            defaultValue
        }
    }

    fun getDouble(key: String, defaultValue: Double): Double {
        val value = try {
            json.optDouble(key, defaultValue)
        } catch (e: JSONException) {
            defaultValue
        }
        return value
    }

    fun getJson() = json

    @JvmOverloads
    fun hasValue(address: String, nullMeansNo: Boolean = true): Boolean {
        // With nullMeansNo, a key holding JSON null counts as absent; otherwise only the key's
        // presence is checked.
        return json.has(address) && !if (nullMeansNo) {
            json.isNull(address)
        } else {
            false
        }
    }


    fun isEmpty() = json.length() <= 0



    fun getJsonObject(key: String): JSONObject? {
        return json.optJSONObject(key)
    }

    fun getJsonArray(key: String): JSONArray {
        return try {
            json.optJSONArray(key) ?: JSONArray()
        } catch (e: JSONException) {
            JSONArray()
        }
    }

    fun getArrayParser(key: String): JsonArrayParser = JsonArrayParser(getJsonArray(key))


    fun getObjectParser(key: String): JsonParser2 {
        // A missing or non-object value gives a parser over an empty object.
        return JsonParser2(getJsonObject(key) ?: JSONObject())
    }

    fun keys(): List<String> {
        val mutableList = mutableListOf<String>()
        json.keys().forEach {
            mutableList.add(it)
        }
        return mutableList
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return try {
            json.optLong(key, defaultValue)
        } catch (e: JSONException) {
            defaultValue
        }
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return try {
            json.optInt(key, defaultValue)
        } catch (e: JSONException) {
            defaultValue
        }
    }

    fun getString(key: String): String {
        return getStringOrDefault(key, "")
    }



    /**
     * Get string, never null
     * @param key the key to find string
     * @param defaultValue the value returned if the key is missing or its value is null
     *
     */
    fun getStringOrDefault(key: String, defaultValue: String): String {
        return getRawString(key, defaultValue) ?: defaultValue
    }


    /**
     * Get value right out, or [defaultValue] if the key is missing or its value is null
     */
    fun getRawString(key: String, defaultValue: String? = null): String? {
        // isNull is true both for a missing key and for JSON null, and either gives defaultValue.
        // Any other value goes through optString, so a number 5 returns "5".
        val value =
            (if (json.isNull(key)) null else json).let { if (it != null) it.optString(key) else defaultValue }
                ?: defaultValue

        return value
    }




    override fun toString(): String
    {
        return "JsonParser{jsonToParse=$json}"
    }


}
