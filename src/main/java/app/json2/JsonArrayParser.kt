/*
 * Wraps a JSONArray that is never null and reads elements by index, falling back to defaults
 * instead of throwing. getParser hands object elements to JsonParser2. parseAll builds typed
 * results by creating a fresh JsonSerializable for each element and filling it from that parser.
 */
package app.json2

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonArrayParser(inJsonArray: JSONArray?) {

	/**
		@param inJsonArray : JSONArray in String representation. This function can take null as arg
	*/
	constructor(inJsonArray: String?) : this(
		try {
			// A null string parses as an empty array, and malformed text is caught below and also
			// gives an empty array.
			JSONArray(inJsonArray ?: "[]")
		} catch (e: Exception) {
			JSONArray()
		}
	)
	
	
	/* MEMORY ARRAY */
	private val array = inJsonArray ?: JSONArray()



	fun <T : JsonSerializable> parseAll(actualType: Class<T>): java.util.ArrayList<T>
	{
		val mList = java.util.ArrayList<T>()
		(0 until length()).forEach {
			try {
				// newInstance needs a public no-argument constructor. A non-object element reaches
				// fromJson as a parser over an empty object, a null result is skipped, and any
				// exception drops only that element.
				actualType.newInstance().fromJson(getParser(it)).let {
					if (it != null) {
						mList.add(actualType.cast(it))
					}
				}
				
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		return mList
	}

	
	/* STANDARD JSON LISTS */
	fun getJsonObject(index: Int): JSONObject = array.optJSONObject(index) ?: JSONObject()
	fun getArray(): JSONArray = array

	/* STANDARD JSON PARSER */
	fun getParser(index: Int): JsonParser2 = JsonParser2(getJsonObject(index))

	/* GET PRIMITIVE TYPES */
	fun getDouble(index: Int, defaultValue: Double): Double {
		var result = defaultValue
		try {
			// getDouble throws JSONException for an index out of range or a value it can't
			// convert, which leaves defaultValue in place.
			result = array.getDouble(index)
		} catch (e: JSONException) {
			// NOOP
		}
		return result
	}
	
	fun getInt(index: Int, defaultValue: Int): Int {
		var result = defaultValue
		try {
			result = array.getInt(index)
		} catch (e: JSONException) {
			// NOOP
		}
		return result
	}
	
	fun getLong(index: Int, defaultValue: Long): Long {
		var result = defaultValue
		try {
			result = array.getLong(index)
		} catch (e: JSONException) {
			// NOOP
		}
		return result
	}
	
	fun getString(index: Int, defaultValue: String): String {
		var result = defaultValue
		try {
			result = array.getString(index)
		} catch (e: JSONException) {
			// NOOP
		}
		return result
	}
	
	fun length() = array.length()
	
	
	override fun toString(): String {
		var text = "["
		val length = array.length()
		for (i in 0 until length) {
			// String values are not quoted, so ["a",1] prints as [a, 1].
			val value: Any? = array.opt(i)
			text += value.toString()
			text += if (i < length - 1) ", " else ""
		}
		return "$text]"
	}
	
	

	

}
