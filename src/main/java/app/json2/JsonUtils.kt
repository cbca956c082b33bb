package app.json2

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Merges source JSON into the target JSON. Nested objects present on both sides are merged recursively.
 */
fun JSONObject.mergeJson(sourceJson: JSONObject): JSONObject {
    val keys: Iterator<String> = sourceJson.keys()

    while (keys.hasNext()) {
        val key = keys.next()

        val value = sourceJson.opt(key)
        // A missing key gives null here, but a JSON null value does not, so that case is handled
        // by the else branch.
        val valueKey = opt(key)
        
        if (valueKey == null) {
            try {
                put(key, value)
            } catch (e: JSONException) {
            }
        } else {
            // Only when both sides are objects is the target's nested object merged in place; any
            // other pairing is overwritten by the source value.
            if (value is JSONObject && valueKey is JSONObject) {
                valueKey.mergeJson(value)
            } else {
                try {
                    put(key, value)
                } catch (e: JSONException) {
                }
            }
        }
    }

    // Returns the receiver itself, mutated.
    return this
}

/**
 * Maps each JSONObject in the JSONArray to an object of type T using the provided transform function.
 */
fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> {
    // Elements that are not objects are dropped, so the list can be shorter than the array.
    val objects = (0 until length())
        .mapNotNull { optJSONObject(it) }
        .map(transform)
    return objects
}
