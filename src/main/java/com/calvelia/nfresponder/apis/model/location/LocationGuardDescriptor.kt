package com.calvelia.nfresponder.apis.model.location

import android.location.Location
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

/**
 * A circle around a centre point, with the state of the report that entering it triggers.
 * Stored as JSON with its centre, radius and state.
 */
open class LocationGuardDescriptor : JsonSerializable {

    enum class State { IDLE, ARMED, BEING_REPORTED, ALREADY_REPORTED }

    var location: Location? = null

    /** Radius in metres. */
    var proximity: Long = 0L

    val state: AtomicReference<State> = AtomicReference(State.IDLE)

    constructor()

    constructor(centrePoint: Location, radiusM: Long) {
        location = centrePoint
        proximity = radiusM
    }

    override fun fromJson(jsonParser: JsonParser2): LocationGuardDescriptor {
        proximity = jsonParser.getLong("proximity", 0L)
        location = if (jsonParser.hasValue("latitude") && jsonParser.hasValue("longitude")) {
            Location("LocationGuard").also {
                it.latitude = jsonParser.getDouble("latitude", 0.0)
                it.longitude = jsonParser.getDouble("longitude", 0.0)
                it.time = jsonParser.getLong("time", 0L)
            }
        } else null
        val stateName = jsonParser.getStringOrDefault("state", State.IDLE.name)
        state.set(State.entries.firstOrNull { it.name == stateName } ?: State.IDLE)
        return this
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
            .put("proximity", proximity)
            .put("state", state.get().name)
        location?.let {
            json.put("latitude", it.latitude)
                .put("longitude", it.longitude)
                .put("time", it.time)
        }
        return json
    }
}
