/*
 * Holds one dashboard entry that fromJson fills from a backend JSON object, using a default for
 * every absent key, and that toJson writes back under the same keys. Keys can be shared: kindName
 * falls back to the message header, and a missing or non-positive id makes hasIncident or
 * hasMessage false. Equality and hashing use only the type and the two ids, so the text, location
 * and time fields do not affect identity.
 */
package com.calvelia.nfresponder.apis.model.dashboard.data_structs

import android.net.Uri
import app.date.DateUtils
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject
import java.util.Date

/**
 * A TaskDescriptor instance represents an item of the dashboard. It is read from a
 * DashboardQueryResponseItem json object that the backend sends.
 */
class TaskDescriptor : JsonSerializable {

  /**
   * apiValue is the number the backend sends under DashboardQueryResponseItemType and the number
   * toJson writes back.
   */
  enum class Type (val apiValue: Int) {
    NONE(0), INCIDENT(1), MESSAGE(2);
    companion object TypeCompanion {
      /**
       * Looks up the Type with the given apiValue.
       *
       * @param apiValue The apiValue of the Type to look up
       * @return The Type that fits the number or NONE, never returns null
       */
      fun fromApiValue(apiValue: Int): Type {
        // For example, 2 maps to MESSAGE, while 7 or the -1 that fromJson uses for a missing key
        // maps to NONE.
        return Type.values().find { typeValue ->
          typeValue.apiValue == apiValue
        } ?: NONE
      }

    }
  }

  /**
   * Stays null until fromJson runs, and fromJson always sets a non-null Type, with NONE for
   * unknown values.
   */
  var type: Type? = null
    private set

  var kindName: String? = null
    private set
  var locationName: String? = null
    private set
  /**
   * After fromJson this is Uri.EMPTY rather than null when IconURL is missing or empty.
   */
  var iconUri: Uri? = null
    private set

  /**
   * Set to -1 by fromJson when CreatedDateTime is missing or DateUtils cannot parse it.
   */
  var createdMillis: Long = 0
    private set
  var distance: Double = 0.toDouble()
    private set
  var incidentId: Long = 0
    private set

  var messageId: Long = 0
    private set
  /**
   * These three are only written by fromJson and read by toJson; the coordinates are NaN when the
   * JSON lacks them.
   */
  private var longitude: Double = 0.toDouble()
  private var latitude: Double = 0.toDouble()
  private var messageKindId: Int = 0
  var messageHeader: String? = null
    private set
  var messageBody: String? = null
    private set
  var callerName: String? = null
    private set

  var hasIncidentWaypoints: Boolean = false
    private set

  constructor()

  /**
   * The id is 0 when the key is absent, so this is false for entries without an incident id.
   */
  fun hasIncident(): Boolean = incidentId > 0

  fun hasMessage(): Boolean = messageId > 0

  /**
   * Two descriptors with the same type and ids are equal even if their text fields differ, and
   * hashCode uses exactly these three fields so equal objects hash alike.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TaskDescriptor) {
      return false
    }

    val that = other as TaskDescriptor?
    return incidentId == that!!.incidentId
        && messageId == that.messageId
        && type == that.type
  }

  override fun hashCode(): Int {
    var result = type?.hashCode() ?: 0
    // Folds the 64-bit id into an int by XOR-ing its upper half into its lower half; an id of 5
    // contributes 5.
    result = 31 * result + (incidentId xor incidentId.ushr(32)).toInt()
    result = 31 * result + (messageId xor messageId.ushr(32)).toInt()
    return result
  }

  override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
    type = Type.fromApiValue(jsonParser.getInt("DashboardQueryResponseItemType", -1))
    // Uses IncidentKindName if present, otherwise MessageHeader, otherwise an empty string, so
    // message entries get a header as their kind name.
    kindName = jsonParser.getStringOrDefault("IncidentKindName", jsonParser.getStringOrDefault("MessageHeader",""))
    // Line breaks are removed so the location shows as a single line.
    locationName = jsonParser.getStringOrDefault("LocationDisplayName","").replace("\n","")
    longitude = jsonParser.getDouble("Longitude", Double.NaN)
    latitude = jsonParser.getDouble("Latitude", Double.NaN)

    val rawUrl = jsonParser.getStringOrDefault("IconURL","")

    iconUri = if (rawUrl.isNotEmpty()) Uri.parse(rawUrl) else Uri.EMPTY

    createdMillis = DateUtils.parseDate(jsonParser.getRawString("CreatedDateTime", ""))?.time ?: -1L

    distance = jsonParser.getDouble("Distance", -1.0)

    incidentId = jsonParser.getLong("IncidentId", 0)

    messageId = jsonParser.getLong("MessageId", 0)
    messageKindId = jsonParser.getInt("MessageKindId", 0)

    messageHeader = jsonParser.getRawString("MessageHeader", "")
    messageBody = jsonParser.getRawString("MessageBody", "")
    callerName = jsonParser.getRawString("CallerDisplayName", "")

    hasIncidentWaypoints = jsonParser.getBoolean("HasIncidentWaypoints", false)

    return this
  }

  /**
   * type null is written as 0, the same value as NONE, and createdMillis goes through
   * formatIsoDate to match the date string that fromJson reads.
   */
  override fun toJson(): JSONObject {
    return JsonBuilder(
        "DashboardQueryResponseItemType" to (type?.apiValue ?: 0),
        "IncidentKindName" to kindName,
        "LocationDisplayName" to locationName,
        "Longitude" to longitude,
        "Latitude" to latitude,
        "IconURL" to iconUri,
        "CreatedDateTime" to DateUtils.formatIsoDate(createdMillis),
        "Distance" to distance,
        "IncidentId" to incidentId,
        "MessageId" to messageId,
        "MessageKindId" to messageKindId,
        "MessageHeader" to messageHeader,
        "MessageBody" to messageBody,
        "CallerDisplayName" to callerName,
        "HasIncidentWaypoints" to hasIncidentWaypoints
    ).json
  }

  override fun toString(): String {
    return "Type: " + type?.name +
        " desc: " + kindName +
        ", when " + Date(createdMillis)
  }

}
