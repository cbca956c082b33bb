package app.model.json

import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject

/**
 * A point of interest shown on the dashboard map. A missing coordinate is NaN.
 */
class PointOfInterest : JsonSerializable {
    var id: Long = 0
    var name: String = ""
    var iconUrl: String = ""
    var latitude: Double = Double.NaN
    var longitude: Double = Double.NaN

    override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
        id = jsonParser.getLong("Id", 0)
        name = jsonParser.getStringOrDefault("Name", "")
        iconUrl = jsonParser.getStringOrDefault("IconURL", "")
        latitude = jsonParser.getDouble("Latitude", Double.NaN)
        longitude = jsonParser.getDouble("Longitude", Double.NaN)
        return this
    }

    override fun toJson(): JSONObject = JsonBuilder(
        "Id" to id,
        "Name" to name,
        "IconURL" to iconUrl,
        "Latitude" to latitude,
        "Longitude" to longitude,
    ).json
}
