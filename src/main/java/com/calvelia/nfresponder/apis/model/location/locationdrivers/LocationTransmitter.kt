/*
 * Turns Android Location fixes into JSON update requests and posts them to the server, one fix at
 * a time or as a batch. buildLocationJson combines each fix with the organization, user and token
 * from the configuration store, plus the device id, battery level, provider class and age values.
 * Both send methods attach the same JSON headers and wrap the outcome in Result2. A successful
 * body is parsed into the inner LocationResponse, which needs a LocationTransmitter instance to
 * exist.
 */
package com.calvelia.nfresponder.apis.model.location.locationdrivers

import android.content.Context
import android.location.Location
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import device.BatteryLevelProvider
import app.device.id.DeviceIdProvider
import location.fetch.classifyProvider
import geo.getRealTimeStamp
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.net.ApiClient
import app.net.Result2
import app.net.ServerUrlBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.time2.TimeUtil
import util.SafeIntParser
import java.text.SimpleDateFormat
import kotlin.math.max

/**
 * Sends GPS track data to the server API. Supports sending individual locations,
 * batches of locations, and parsing the server's response.
 */
class LocationTransmitter(private val context: Context) {

    companion object

    private fun buildUpdatePath(): String {
        return ServerUrlBuilder()
            .buildPathString("Locations", "Update", "json", configStore.orgId.toString(), configStore.orgId.toString())
    }

    /**
     * This getter fetches the singleton on every access, so buildLocationJson copies it into a
     * local once and reads all fields from that one instance.
     */
    private val configStore: ConfigurationStore
        get() = ConfigurationStore.getInstance()

    private val timeFormat = SimpleDateFormat("HH:mm:ss")

    /**
     * Starts from a copy of the client's default headers, so overriding Content-Type here leaves
     * the shared defaults unchanged.
     */
    private fun jsonHeaders(): MutableMap<String, String> {
        val h = ApiClient.defaults.newHeaders().toMutableMap()
        h["Content-Type"] = "application/json; charset=utf-8"
        return h
    }

    /**
     * Builds a [JSONObject] from a [Location], using the configuration store
     * to fill in organization, user, and device info.
     */
    private fun buildLocationJson(loc: Location): JSONObject {
        val store = configStore
        // IsCell is true only when classifyProvider returns 1. Both ages are clamped at zero, so a
        // negative elapsed value such as -3 is sent as 0.
        val b = JsonBuilder(
            "OrganizationId" to store.orgId,
            "MobileUserId" to store.userId,
            "Latitude" to loc.latitude,
            "Longtitude" to loc.longitude,
            "IsCell" to (classifyProvider(loc) == 1),
            "SecurityToken" to store.userDetails.token,
            "DeviceId" to DeviceIdProvider.getDeviceId(context),
            "BatteryLevel" to BatteryLevelProvider.getBatteryLevel(context),
            "FakeLoc" to loc.isFromMockProvider,
            "RealTimeStamp" to max(0L, TimeUtil.elapsedSecondsSince(loc.getRealTimeStamp())),
            "AgeInSeconds" to max(0L, TimeUtil.elapsedSecondsSince(loc.time))
        )
        // Optional readings are added only when the fix reports them, so a missing value is
        // omitted rather than sent as 0.
        if (loc.hasAccuracy()) b.putNumber("Accuracy", loc.accuracy.toDouble())
        if (loc.hasBearing()) b.putNumber("Heading", loc.bearing.toDouble())
        if (loc.hasSpeed()) b.putNumber("Speed", loc.speed.toDouble())
        return b.json
    }

    /** Sends a single location to the server. */
    fun sendLocation(location: Location): Result2<LocationResponse> {
        val j = buildLocationJson(location)
        val result = ApiClient().post(buildUpdatePath(), j.toString(), jsonHeaders(), null)
        // On success, a null body is parsed as an empty string. On failure, the client's exception
        // is preferred, and otherwise a new Exception carries result.message().
        return if (result.isSuccess) {
            Result2(LocationResponse(result.body ?: ""))
        } else {
            Result2(result.exception ?: Exception(result.message()))
        }
    }

    /** Sends multiple locations in one request. Returns a [LocationResponse] on success. */
    fun sendLocationBatch(locations: Collection<Location>): Result2<LocationResponse> {
        val array = JSONArray()
        // Entries keep the collection's iteration order, and an empty collection sends an empty
        // array.
        for (loc in locations.map { buildLocationJson(it) }) {
            array.put(loc)
        }
        val payload = JSONObject()
        try {
            payload.put("LocationSetRequests", array)
        } catch (e: JSONException) {}

        // Unlike buildUpdatePath, the batch path is passed to buildApiPath as one template string.
        val url = ServerUrlBuilder()
            .buildApiPath("Locations/UpdateBulk/json/#org/#org").toString()

        val result = ApiClient().post(url, payload.toString(), jsonHeaders(), null)
        return if (result.isSuccess) {
            Result2(LocationResponse(result.body ?: ""))
        } else {
            Result2(result.exception ?: Exception(result.message()))
        }
    }

    /**
     * parseResponse resolves keys with valueOf, so these names must match the server's keys
     * exactly, including case.
     */
    private enum class GPSEnum {
        ac, sc, er, `as`, em, ct, st, ho
    }

    /**
     * Parsed response from the location update server call. Contains alert state,
     * messages, and an optional address.
     */
    inner class LocationResponse {
        private var accessCode: String? = null
        private var alertState = 0
        private var restrictedMessage: String? = null
        private var alertLevel = 0
        private var entryMessage: String? = null
        private var city: String? = null
        private var street: String? = null
        private var houseNumber: String? = null
        private var hasAddress = false
        private var isParsed = false

        constructor(response: String) { parseResponse(response) }

        constructor(httpResponse: JSONObject) { parseJson(httpResponse) }

        /**
         * A missing AlertState becomes -1 and missing strings become empty. hasAddress only checks
         * for an "Address" key, while city, street and house number are read from the same
         * "Location" object. isParsed stays false on this path.
         */
        private fun parseJson(httpResponse: JSONObject) {
            val p = JsonParser2(httpResponse)
            this.alertState = p.getInt("AlertState", -1)
            this.entryMessage = p.getStringOrDefault("EntryMessage", "")
            this.restrictedMessage = p.getStringOrDefault("RestrictedMessage", "")

            val address = p.getObjectParser("Location")
            this.hasAddress = address.hasValue("Address")
            this.city = address.getStringOrDefault("City", "")
            this.street = address.getStringOrDefault("Street", "")
            this.houseNumber = address.getStringOrDefault("HouseNumber", "")
        }

        /**
         * For example, "sc:2;st:Main;ct:Town;" splits into three entries, with the trailing empty
         * one dropped. This sets alertState to 2, street to "Main" and city to "Town", and sets
         * hasAddress to true.
         */
        private fun parseResponse(response: String?) {
            if (response == null) return
            isParsed = true
            val flags = Regex(";").split(response, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (flag in flags) {
                // Only parts[1] is used, so "em:a:b" yields entryMessage "a". Entries without a
                // value, such as "ac" or "ac:", are skipped.
                val parts = Regex(":").split(flag, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                val flagName = parts[0]
                if (parts.size <= 1) continue
                val flagValue = parts[1]

                // An unknown key makes valueOf throw; the catch ignores that entry and parsing
                // continues. A repeated key overwrites the earlier value.
                try {
                    when (GPSEnum.valueOf(flagName)) {
                        GPSEnum.ac -> accessCode = flagValue
                        // Non-numeric values for as and sc fall back to -1.
                        GPSEnum.`as` -> alertLevel = SafeIntParser.parseOrDefault(flagValue, -1)
                        GPSEnum.sc -> alertState = SafeIntParser.parseOrDefault(flagValue, -1)
                        GPSEnum.em -> entryMessage = flagValue
                        GPSEnum.er -> restrictedMessage = flagValue
                        GPSEnum.st -> {
                            street = flagValue
                            hasAddress = true
                        }
                        GPSEnum.ho -> {
                            houseNumber = flagValue
                            hasAddress = true
                        }
                        GPSEnum.ct -> {
                            city = flagValue
                            hasAddress = true
                        }
                    }
                } catch (e: Exception) {}
            }
        }
    }
}
