package json

import app.json2.mapObjects
import org.json.JSONArray

/** The array's objects, each turned into a value by [transform]. */
fun <T> mapObjects(array: JSONArray, transform: (org.json.JSONObject) -> T): List<T> = array.mapObjects(transform)

/** One value for each index of the array; [f] runs with the array as receiver. */
inline fun <T> JSONArray.mapTo(f: JSONArray.(index: Int) -> T): List<T> = (0 until length()).map { f(it) }
