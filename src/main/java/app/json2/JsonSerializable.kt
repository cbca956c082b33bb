/*
 * Contract for types that write themselves to a JSONObject and read back from a JsonParser2.
 */
package app.json2

import org.json.JSONObject

interface JsonSerializable {
    fun toJson(): JSONObject
    fun fromJson(jsonParser: JsonParser2): JsonSerializable?
}
