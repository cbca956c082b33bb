package app.model.json

import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject

/**
 * An incident shown on the dashboard map, drawn with its kind's icon. A missing coordinate is NaN.
 */
class Incident : JsonSerializable {
    var incidentId: Long = 0
    var kindName: String = ""
    var kindIconUrl: String = ""
    var latitude: Double = Double.NaN
    var longitude: Double = Double.NaN

    override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
        incidentId = jsonParser.getLong("IncidentId", 0)
        kindName = jsonParser.getStringOrDefault("IncidentKindName", "")
        kindIconUrl = jsonParser.getStringOrDefault("IncidentKindIconURL", "")
        latitude = jsonParser.getDouble("Latitude", Double.NaN)
        longitude = jsonParser.getDouble("Longitude", Double.NaN)
        return this
    }

    override fun toJson(): JSONObject = JsonBuilder(
        "IncidentId" to incidentId,
        "IncidentKindName" to kindName,
        "IncidentKindIconURL" to kindIconUrl,
        "Latitude" to latitude,
        "Longitude" to longitude,
    ).json
}
