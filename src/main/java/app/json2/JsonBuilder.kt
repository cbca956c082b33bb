/*
 * Builds a JSONObject through chained put calls that swallow JSON errors and return the builder.
 * putAll routes each pair to the matching typed put, while putArray and putList convert elements
 * for a JSONArray. Putting null into the object removes the key. As a result, null values, types
 * putAll doesn't handle and numbers equal to invalidValue leave no entry. enterSection returns a
 * second builder that writes into a nested object of this one.
 */
package app.json2

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonBuilder() {
    
    
    constructor(vararg pairs: Pair<String, Any?>): this()
    {
        putAll(*pairs)
    }
    
    
    var json: JSONObject = JSONObject()
        private set
    /**
     * putNumber writes numbers equal to this value as null, and setting it to null turns that
     * check off.
     */
    private var invalidValue: Long? = -1
    
    /* Handle an item to a JSONArray */
    private fun <T> addItem(array: JSONArray, item: T) {
        // JsonSerializable and JsonBuilder items become their JSONObject. Double is cast to Any so
        // it goes through the put(Object) overload. Any other type is put as is, and its errors
        // are ignored.
        when (item) {
            is JsonSerializable -> array.put(item.toJson())
            is String -> array.put(item)
            is Long -> array.put(item)
            is Int -> array.put(item)
            is Boolean -> array.put(item)
            is Float -> array.put(item)
            is Double -> array.put(item as Any)
            is JsonBuilder -> array.put(item.getJson())
            else -> {
                try {
                    array.put(item)
                } catch (e: Exception) {}
            }
        }
    }
    
    fun putNumber(key: String, value: Number): JsonBuilder {
        try {
            var mValue: Number? = value
            // The check uses equals, so a match needs the same boxed type. With the default -1L,
            // putNumber(k, -1L) removes k, while putNumber(k, -1) stores -1. A null value, or any
            // Number that is not Int, Long, Float or Double (such as a BigDecimal), also goes in
            // as null.
            if (mValue == invalidValue) mValue = null
            
            when (mValue) {
                is Int -> json.put(key, mValue)
                is Long -> json.put(key, mValue)
                is Float -> json.put(key, mValue)
                is Double -> json.put(key, mValue)
                else -> json.put(key, null as Number?)
            }
        } catch (e: JSONException) {
            //NOOP
        }
        return this
    }
    
    
    
    @JvmOverloads
    fun putString(key: String, value: String?, onlyIfNotNull: Boolean = false): JsonBuilder {
        // With onlyIfNotNull set, a null value leaves any existing entry untouched. Without it,
        // putting null removes the key.
        if (onlyIfNotNull && value == null) {
            // Skip adding the key-value pair if onlyIfNotNull is true and value is null
            return this
        }
        try {
            json.put(key, value)
        } catch (e: JSONException) {
            //NOOP
        }
        return this
    }
    
    fun putMap(key: String, values: Map<String, String>): JsonBuilder {
        try {
            json.put(key, JSONObject(values))
        } catch (e: JSONException) {
            //NOOP
        }
        return this
    }
    
    
    
    fun putJson(key: String, nestedJson: JSONObject?): JsonBuilder {
        try {
            json.put(key, nestedJson)
        } catch (e: JSONException) {
            //NOOP
        }
        return this
    }
    
    fun putBuilder(key: String, nestedJson: JsonBuilder?): JsonBuilder {
        try {
            json.put(key, nestedJson?.getJson())
        } catch (e: JSONException) {
            //NOOP
        }
        return this
    }
    
    fun putBoolean(key: String, value: Boolean): JsonBuilder {
        try {
            json.put(key, value)
        }catch (e: JSONException)
        {
            //NOOP
        }
        return this
    }
    
    
    fun <T> putArray(key: String, items: Array<out T>): JsonBuilder {
        // JSONArray
        val array = JSONArray()
        for (e in items) {
            addItem(array, e)
        }
        // Add array to main json
        json.put(key, array)
        return this
    }
    
    /**
     * A String goes through putString with onlyIfNotNull false. A null value or an unlisted type,
     * such as a Map, puts null, which removes the key.
     */
    fun putAll(vararg pairs: Pair<String, Any?>) {
        for (pair in pairs) {
            val (key, value) = pair
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Number -> putNumber(key, value)
                is String -> putString(key, value)
                is JsonBuilder -> putBuilder(key, value)
                is Iterable<*> -> putList(key, value)
                is Array<*> -> putArray(key, value)
                is JSONObject -> putJson(key, value)
                is JSONArray -> putJsonArray(key, value)
                // Invalid type is treated as null
                else -> json.put(key, null as Any?)
            }
        }
    }
    
    /**
     * Adding List of JSONs (objects) to a json array
     */
    fun putList(key: String, items: Iterable<*>?): JsonBuilder {
        // Only Number, String, JsonBuilder and JsonSerializable items are kept. Others, including
        // null and Boolean, are dropped, so listOf(1, true, "a") gives [1,"a"].
        val mArray = if (items != null) {
            JSONArray().also { array ->
                items.forEach { item ->
                    when (item) {
                        is Number -> array.put(item)
                        is String -> array.put(item)
                        is JsonBuilder -> array.put(item.getJson())
                        is JsonSerializable -> array.put(item.toJson())
                    }
                }
            }
        } else {
            JSONArray() // Empty list if items is null
        }
        json.put(key, mArray)
        return this
    }
    
    /**
     * Stack items into an array
     */
    fun putBuilders(key: String, vararg objects: JsonBuilder?): JsonBuilder {
        try {
            val array = JSONArray()
            for (e in objects) {
                // A null builder still adds a null slot, so array positions match the arguments.
                array.put(e?.getJson())
            }
            json.put(key, array)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return this
    }
    
    
    fun putSerializables(key: String, items: Array<out JsonSerializable?>?): JsonBuilder {
        val array = JSONArray()
        try {
            // A null items array stores an empty array under the key, and null entries add null
            // slots.
            items?.let {
                for (e in items) {
                    array.put(e?.toJson())
                }
            }
            json.put(key, array)
        } catch (e: Exception) {
            //NOOP
        }
        return this
    }
    
    fun putJsonArray(key: String, jsonArray: JSONArray?): JsonBuilder {
        try {
            json.put(key, jsonArray)
        }catch (e: Exception) {
            // noop
        }
        return this
    }
    
    
    /* Construct sections, put keys into them by returning a builder */
    fun enterSection(vararg pathToSection: String): JsonBuilder {
        
        var now: JSONObject = json
        
        for (i in pathToSection) {
            // An existing value that isn't a JSONObject is replaced by a new empty object, so
            // enterSection("a","b") on {"a":1} leaves {"a":{"b":{}}}.
            val sectionPresent = now.has(i) && now.opt(i) is JSONObject
            val next = if (sectionPresent) now.optJSONObject(i) else JSONObject()
            if (!sectionPresent) {
                try {
                    now.put(i, next)
                }catch (e: JSONException)
                {
                    //NOOP
                }
                
            }
            now = next
        }
     
        
        
        
        // The returned builder shares the nested object by reference, so its puts show up in this
        // builder's json. It starts with the default invalidValue, not this builder's.
        return JsonBuilder().apply { setJson(now) }
    }
    
    
    /* Set internal json data */
    fun setJson(jsonObject: JSONObject?): JsonBuilder{
        // The given object is held by reference, so changes made to it elsewhere appear in this
        // builder.
        json = jsonObject ?: JSONObject()
        return this
    }
    
	// Another JVM name, as the json property's getter already takes getJson.
	@JvmName("jsonObject")
	fun getJson() = json
    
    /** set invalid value */
    
    fun setInvalidValue(invalidIntVal: Long?): JsonBuilder{
        invalidValue = invalidIntVal
        return this
    }
    
    
    
    override fun toString(): String {
        return json.toString()
    }
    
    
}
