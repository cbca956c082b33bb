package app.model.json

import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject

/**
 * A mobile user shown on the dashboard map. A missing coordinate is NaN.
 */
class User2 : JsonSerializable {
    var userId: Long = 0
    var displayName: String = ""
    var iconUrl: String = ""
    var latitude: Double = Double.NaN
    var longitude: Double = Double.NaN

    override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
        userId = jsonParser.getLong("UserId", 0)
        displayName = jsonParser.getStringOrDefault("DisplayName", "")
        iconUrl = jsonParser.getStringOrDefault("IconURL", "")
        latitude = jsonParser.getDouble("Latitude", Double.NaN)
        longitude = jsonParser.getDouble("Longitude", Double.NaN)
        return this
    }

    override fun toJson(): JSONObject = JsonBuilder(
        "UserId" to userId,
        "DisplayName" to displayName,
        "IconURL" to iconUrl,
        "Latitude" to latitude,
        "Longitude" to longitude,
    ).json
}
