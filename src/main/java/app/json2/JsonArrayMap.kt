package app.json2

import org.json.JSONArray

/**
 * Maps each element in the JSONArray to a new value using the provided function.
 * The function takes the array and the index of the element as parameters.
 *
 * @param f The function to map each element to a new value.
 * @return A list of the mapped values.
 */
inline fun <T> JSONArray.mapIndexed(f: (source: JSONArray, index: Int) -> T): List<T> {
    val result = ArrayList<T>(10)
    for (i in 0 until this.length()) {
        // Every index is passed to f, including null or non-object elements.
        result.add(f(this, i))
    }
    return result
}
