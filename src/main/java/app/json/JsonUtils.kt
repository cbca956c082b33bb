/*
 * Runs f on each element of the array as a JSONObject, in index order, and collects only the
 * non-null results.
 */
package app.json

import org.json.JSONArray
import org.json.JSONObject

fun <T> JSONArray.mapJsonObjects(f: (JSONObject) -> T): List<T> {
    val list: MutableList<T> = ArrayList()
    for (i in 0 until length()) {
        f(optJSONObject(i))?.let { obj -> list.add(obj) }
    }
    return list
}
