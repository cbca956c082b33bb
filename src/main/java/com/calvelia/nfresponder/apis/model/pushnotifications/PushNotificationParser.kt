/*
 * Turns incoming push messages and raw payload strings into payload objects. parseMessage is the
 * entry point: it reads the operation key from the message data and converts it with operationId.
 * Operation 150 becomes a PNData2, operation 200 becomes a bundle copy, and anything else goes to
 * parseRemote, which chooses parseIncident or parseStandard. parsePayload handles a raw string by
 * trying JSON, then the tag regex, then falling back to an empty PNData. The companion's
 * fromBundle rebuilds generic payloads from bundles marked by bundlePayload, and the pushSupport
 * value given at construction picks the key names through forSupport in every parser.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.json2.JsonParser2
import logging.Logger
import util.joinMapEntries

/**
 * Operation values are the raw operation strings read from payload data; operationId turns them
 * into numbers.
 */
private typealias Operation = String

@Suppress("unused", "ProtectedInFinal")
internal class PushNotificationParser(private val pushSupport: PushSupport): PushPayloadKeys() {

  /**
   * Copies the message data and the notification body and title into a bundle based payload.
   */
  private fun bundlePayload(remoteMessage: RemoteMessage): PushPayload {
    val bundle = Bundle()
    // Every data entry is copied as a string under its own key, so the bundle keeps the full data
    // map for fromBundle to read back.
    remoteMessage.data.forEach { (key, value) -> bundle.putString(key, value) }
    // These keys are written after the data entries, so they overwrite any data entries of the
    // same names whenever the message carries a notification part.
    remoteMessage.notification?.let {
      bundle.putString("notification_body", it.body)
      bundle.putString("notification_title", it.title)
    }
    // fromBundle checks for this marker; a bundle without it yields null there.
    bundle.putString("PayloadType", "BUNDLE")
    // Stores the version so that PushSupport.fromBundle can recover which key set was used.
    pushSupport.putVersion(bundle)
    return BundlePushPayload(bundle)
  }

  private fun parseJson(parser: JsonParser2): PNData? {
    // Returning null for an empty parser lets parsePayload fall through to parseXml.
    if (parser.isEmpty()) return null
    return PNData(pushSupport).also { data ->
      with(PushPayloadKeys.Keys) {
        with(parser) {
          // Each string field defaults to "" when its key is absent.
          data.setTagNumber(getRawString(operation.forSupport(data.pushSupport)) ?: "")
          data.setOrgId(getRawString(organization.forSupport(data.pushSupport)) ?: "")
          data.setPid(getRawString(pid.forSupport(data.pushSupport)) ?: "")
          data.setUserId(getRawString(user.forSupport(data.pushSupport)) ?: "")
          // The incident key is tried first and the escort SOS key is the fallback.
          data.setMissionId(getRawString(incident.forSupport(data.pushSupport))
            ?: getRawString(escortSosIncident.forSupport(data.pushSupport)) ?: "")
          data.setTimeLeft(getRawString(timeLeft.forSupport(data.pushSupport)) ?: "")
          data.escortActivationTime = getRawString(escortActivationTime.forSupport(data.pushSupport)) ?: ""
          data.setActionType(getRawString(actionType.forSupport(data.pushSupport)) ?: "")
          data.setTestId(getRawString(message.forSupport(data.pushSupport)) ?: "")
          data.setPriority(getRawString(priority.forSupport(data.pushSupport)) ?: "")
          data.setTestPriority(getRawString(messagePriority.forSupport(data.pushSupport)) ?: "")
          // Misc attributes are stored under the same key they were read from, and an absent key
          // still stores "".
          data.putMiscAttribute(sosClosed.forSupport(data.pushSupport),
            getRawString(sosClosed.forSupport(data.pushSupport)) ?: "")
          data.putMiscAttribute(incidentDestination.forSupport(data.pushSupport),
            getRawString(incidentDestination.forSupport(data.pushSupport)) ?: "")
          data.wakeUpCall = getStringOrDefault(wakeupText.forSupport(data.pushSupport), "")
          data.setIncidentCancellationReason(getRawString(closeReason.forSupport(data.pushSupport)) ?: "")
          // A missing update type reaches fromCode as -1.
          data.updateType = (
            PNData.UpdateType.fromCode(
              getInt(updateType.forSupport(data.pushSupport),
                -1
              )
            )
          )
          data.setSlaIncidentId(getRawString(slaIncident.forSupport(data.pushSupport)) ?: "")
        }
      }
    }
  }

  private fun parseStandard(remoteMessage: RemoteMessage): PNData {
    return PNData(pushSupport).also { data ->
      val raw = when (data.pushSupport) {
        PushSupport.PUSH_NEW -> { remoteMessage.data }
        else -> { toMapFromJson(remoteMessage.data["payload_v1"]) }
      }
      with(PushPayloadKeys.Keys) {
          data.setTagNumber(raw[operation.forSupport(data.pushSupport)] ?: "")
          data.setOrgId(raw[organization.forSupport(data.pushSupport)] ?: "")
          data.setPid(raw[pid.forSupport(data.pushSupport)] ?: "")
          data.setUserId(raw[user.forSupport(data.pushSupport)] ?: "")
          data.setMissionId(raw[incident.forSupport(data.pushSupport)]
              ?: raw[escortSosIncident.forSupport(data.pushSupport)] ?: "")
          data.setTimeLeft(raw[timeLeft.forSupport(data.pushSupport)] ?: "")
          data.escortActivationTime = raw[escortActivationTime.forSupport(data.pushSupport)] ?: ""
          data.setActionType(raw[actionType.forSupport(data.pushSupport)] ?: "")
          data.setTestId(raw[message.forSupport(data.pushSupport)] ?: "")
          data.setPriority(raw[priority.forSupport(data.pushSupport)] ?: "")
          data.setTestPriority(raw[messagePriority.forSupport(data.pushSupport)] ?: "")
          data.putMiscAttribute(sosClosed.forSupport(data.pushSupport),
            raw[sosClosed.forSupport(data.pushSupport)] ?: "")
          data.putMiscAttribute(incidentDestination.forSupport(data.pushSupport),
            raw[incidentDestination.forSupport(data.pushSupport)] ?: "")
          data.wakeUpCall = raw[wakeupText.forSupport(data.pushSupport)] ?: ""
          data.setIncidentCancellationReason(raw[closeReason.forSupport(data.pushSupport)] ?: "")
          // Non-numeric text falls back to -1; for example "3" gives 3, while "x" or a missing key
          // gives -1.
          data.updateType = (PNData.UpdateType.fromCode(
                raw[updateType.forSupport(data.pushSupport)]?.toIntOrNull()
              ?: -1))
          // Unlike parseJson, this parser also sets the reminder activate type and the
          // notification text.
          data.setReminderActivateType(raw[reminderActivateType.forSupport(data.pushSupport)] ?: "")
          data.setSlaIncidentId(raw[slaIncident.forSupport(data.pushSupport)] ?: "")
          // Stays null when the body key is absent, unlike the fields above.
          data.notificationText = raw[body.forSupport(data.pushSupport)]
        }
    }
  }

  /**
   * Legacy pushes without a "payload_v1" entry are parsed as incidents, all others in the
   * standard format.
   */
  private fun parseRemote(remoteMessage: RemoteMessage): PNData {
    return when {
      // A PUSH_NEW or PUSH_UNDEFINED parser always takes the standard branch, whatever keys are
      // present.
      pushSupport == PushSupport.PUSH_LEGACY && !remoteMessage.data.containsKey("payload_v1") -> {
        parseIncident(remoteMessage)
      }
      else -> {
        parseStandard(remoteMessage)
      }
    }
  }

  private fun parseIncident(remoteMessage: RemoteMessage): IncidentPushData {
    // The result wraps a fresh PNData for the same pushSupport, and the setters below fill it in.
    return IncidentPushData(PNData(pushSupport)).also { incidentData ->
      val data = remoteMessage.data
      // Keeps the whole data map as a single text, with the entries joined by ";".
      incidentData.rawData = PNData.RawData(data.joinMapEntries(";"))
      with(PushPayloadKeys.Keys) {
        incidentData.setTagNumber(data[operation.forSupport(incidentData.pushSupport)] ?: "")
        incidentData.setOrgId(data[organization.forSupport(incidentData.pushSupport)] ?: "")
        incidentData.setPid(data[pid.forSupport(incidentData.pushSupport)] ?: "")
        // If the user key is absent, the literal "Id" entry is used before defaulting to "".
        incidentData.setUserId(
          data[user.forSupport(incidentData.pushSupport)]
            ?: data["Id"] ?: ""
        )
        incidentData.setMissionId(
          data[incident.forSupport(incidentData.pushSupport)]
            ?: data[escortSosIncident.forSupport(incidentData.pushSupport)]
            ?: data[incident.forSupport(incidentData.pushSupport)] ?: ""
        )
        incidentData.setTimeLeft(data[timeLeft.forSupport(incidentData.pushSupport)] ?: "")
        incidentData.escortActivationTime = data[escortActivationTime.forSupport(incidentData.pushSupport)] ?: ""
        incidentData.setActionType(data[actionType.forSupport(incidentData.pushSupport)] ?: "")
        incidentData.setTestId(data[message.forSupport(incidentData.pushSupport)] ?: "")
        incidentData.setPriority(data[priority.forSupport(incidentData.pushSupport)] ?: "")
        incidentData.setTestPriority(data[messagePriority.forSupport(incidentData.pushSupport)] ?: "")
        incidentData.setReminderActivateType(data[reminderActivateType.forSupport(incidentData.pushSupport)] ?: "")
        incidentData.putMiscAttribute(sosClosed.forSupport(incidentData.pushSupport),
          data[sosClosed.forSupport(incidentData.pushSupport)] ?: "")
        incidentData.putMiscAttribute(incidentDestination.forSupport(incidentData.pushSupport),
          data[incidentDestination.forSupport(incidentData.pushSupport)] ?: "")
        incidentData.wakeUpCall = data[wakeupText.forSupport(incidentData.pushSupport)] ?: ""
        incidentData.setIncidentCancellationReason(data[closeReason.forSupport(incidentData.pushSupport)] ?: "")
        // The description and title come from the test key set and stay null when absent.
        with(PushPayloadKeys.TestKeys) {
          incidentData.description = data[messageBody.forSupport(incidentData.pushSupport)]
          incidentData.missionTitle = data[messageHeader.forSupport(incidentData.pushSupport)]
        }
        // Here a missing or non-numeric update type reaches fromCode as null, not -1 as in
        // parseJson and parseStandard.
        incidentData.updateType = data[updateType.forSupport(incidentData.pushSupport)].let{ PNData.UpdateType.fromCode(it?.toIntOrNull()) }
        incidentData.setSlaIncidentId(data[slaIncident.forSupport(incidentData.pushSupport)] ?: "")
      }
    }
  }

  private fun parseXml(sourceXml: String?): PNData? {
    // The pattern matches only flat <tag>value</tag> pairs. The closing tag name is not checked
    // against the opening one, and values cannot contain "<", so nested elements are not captured
    // as values.
    val REGEX_BUILD_TAG_NUMBER = "<(\\w+)>([^<]*)</\\w+>"
    return try {
      // For example "<a>1</a><b>2</b>" becomes {a=1, b=2}. If a tag repeats, toMap keeps its last
      // value.
      REGEX_BUILD_TAG_NUMBER.toRegex().findAll(sourceXml ?: "").filter{ it.groupValues.size == 3 }.map{ it.groupValues[1] to it.groupValues[2] }.toMap().let { map ->
        PNData(pushSupport).also { data ->
          with(PushPayloadKeys.Keys) {
          data.setTagNumber(map.getOrElse(operation.forSupport(pushSupport)){""})
          data.setOrgId(map.getOrElse(organization.forSupport(pushSupport)){""})
          data.setPid(map.getOrElse(pid.forSupport(pushSupport)){""})
          data.setUserId(map.getOrElse(user.forSupport(pushSupport)){""})
          // Unlike the other parsers, the mission id has no escort SOS fallback here.
          data.setMissionId(map.getOrElse(PushPayloadKeys.incident.forSupport(pushSupport)){""})
          data.setTimeLeft(map.getOrElse(timeLeft.forSupport(pushSupport)){""})
          data.escortActivationTime = map.getOrElse(escortActivationTime.forSupport(pushSupport)){""}
          data.setActionType(map.getOrElse(actionType.forSupport(pushSupport)){""})
          data.setTestId(map.getOrElse(message.forSupport(pushSupport)){""})
          data.setPriority(map.getOrElse(priority.forSupport(pushSupport)){""})
          data.setTestPriority(map.getOrElse(messagePriority.forSupport(pushSupport)){""})
          data.putMiscAttribute(sosClosed.forSupport(pushSupport),
            map.getOrElse(sosClosed.forSupport(pushSupport)){""})
          data.putMiscAttribute(incidentDestination.forSupport(pushSupport),
            map.getOrElse(incidentDestination.forSupport(pushSupport)){""})
          data.wakeUpCall = map.getOrElse(wakeupText.forSupport(pushSupport)){""}
          data.setIncidentCancellationReason(map.getOrElse(closeReason.forSupport(pushSupport)){""})
          // An absent or non-numeric value becomes null before it reaches fromCode.
          data.updateType = (PNData.UpdateType.fromCode(
            (map.getOrElse(updateType.forSupport(pushSupport)) { "" }).toIntOrNull()
          ))
          }
        }
      }
    } catch (ignored: Exception) { null }
  }

  /**
   * Strips the last character and the "{ s_t =" prefix from the legacy payload and parses the
   * rest as a JSON string map.
   */
  private fun toMapFromJson(jsonString: String?): Map<String, String> {
    // A null input yields an empty map.
    return jsonString?.let {
      // Trims the text, drops its last character and removes the "{ s_t =" wrapper. For example "{
      // s_t ={"a":"1"}}" becomes {"a":"1"}.
      val jsonStr = it.trim()
        .substring(0, it.trim().length - 1)
        .replace("{ s_t =", "")
      val retMap: Map<String, String> = try {
        Gson().fromJson<HashMap<String, String>>(
          jsonStr,
          object: TypeToken< HashMap<String, String> >(){}.type
        )
      } catch (e: Exception) {
        // A parse failure is logged to Crashlytics together with the exception, and an empty map
        // is returned so that every field gets its default.
        FirebaseCrashlytics.getInstance()
          .log("PushNotificationParser failed to parse JSON in toMapFromJson line 107")
        FirebaseCrashlytics.getInstance().recordException(e)
        mapOf()
      }
      retMap
    } ?: mapOf()
  }

  /**
   * PUSH_NEW expects a plain number, and other versions strip a leading "mmis_". For example
   * "mmis_150" gives 150 for legacy but null for PUSH_NEW, and non-numeric text gives null.
   */
  fun operationId(operationName: Operation ?): Int? =
    when (pushSupport) {
      PushSupport.PUSH_NEW -> operationName?.toIntOrNull()
      else -> operationName?.removePrefix("mmis_")?.toIntOrNull()
    }

  /**
   * The fallbacks run in order: JSON first, then the tag regex, then an empty PNData, so this
   * never returns null.
   */
  fun parsePayload(payload: String): PNData =
    parseJson(JsonParser2(payload))
      ?: parseXml(payload)
      ?: PNData(pushSupport)

  /**
   * An empty data map returns null, even when the message has a notification part.
   */
  fun parseMessage(remoteMessage: RemoteMessage): PushPayload? =
    remoteMessage.data.takeIf { it.isNotEmpty() }?.also{
      // Logs the full data map.
      Logger.log("Print data: ${remoteMessage.data}")
    }?.let { data ->
      when (operationId(operationName = data[PushPayloadKeys.operation.forSupport(pushSupport)])) {
        // A missing or unrecognised operation id takes the else branch to parseRemote.
        150 -> PNData2(data, pushSupport)
        200 -> bundlePayload(remoteMessage)
        else -> parseRemote(remoteMessage)
      }
    }

  companion object {
    fun fromBundle(bundle: Bundle, pushSupport: PushSupport): GenericPushPayload? {
      // Only bundles written by bundlePayload carry this marker; any other bundle returns null.
      return when (bundle.getString("PayloadType") == "BUNDLE") {
        true -> {
          // Each value is read with getString, so an entry stored as a non-string comes out as
          // null.
          val bundleMap = bundle.keySet().map { it to bundle.getString(it) }.toMap()
          with(PushPayloadKeys.Keys) {
            // The push type is read as an integer ordinal. A missing or non-numeric value, or an
            // ordinal that gives no listed type, falls to the else branch and returns null.
            when (bundleMap[pushType.forSupport(pushSupport)]?.toIntOrNull()
                ?.let { ordinal -> GenericPushType.fromApiOrdinal(ordinal) }) {
              // A missing or non-numeric unit id becomes -1L, while unitUserId stays null in the
              // same case.
              GenericPushType.ASSIGN_TO_UNIT ->
                GenericPushPayload.AssignToUnitPayload(
                  unitId = bundleMap[this.unitId.forSupport(pushSupport)]?.toLongOrNull() ?: -1L,
                  unitUserId = bundleMap[this.unitUserId.forSupport(pushSupport)]?.toLongOrNull(),
                  unitName = bundleMap[this.unitName.forSupport(pushSupport)]
                )
              GenericPushType.REMOVED_FROM_UNIT ->
                GenericPushPayload.RemovedFromUnitPayload(
                  unitId = bundleMap[this.unitId.forSupport(pushSupport)]?.toLongOrNull() ?: -1L,
                  unitName = bundleMap[this.unitName.forSupport(pushSupport)]
                )
              GenericPushType.ASSIGNED_POLICY ->
                GenericPushPayload.AssignedPolicyPayload(
                  id = bundleMap[this.recordId.forSupport(pushSupport)],
                  policyId = bundleMap[this.policyId.forSupport(pushSupport)],
                  policyName = bundleMap[this.policyName.forSupport(pushSupport)],
                  colorCode = bundleMap[this.colorCode.forSupport(pushSupport)],
                  colorName = bundleMap[this.colorName.forSupport(pushSupport)],
                  policyType = bundleMap[this.policyType.forSupport(pushSupport)]
                )
              GenericPushType.REMOVED_POLICY ->
                GenericPushPayload.RemovedPolicyPayload(
                  id = bundleMap[this.recordId.forSupport(pushSupport)]
                )
              // The collective message payload receives the whole bundle map together with the
              // version.
              GenericPushType.COLLECTIVE_MESSAGE ->
                GenericPushPayload.CollectiveMessagePayload(
                  bundleMap,
                  pushSupport
                )
              else -> null
            }
          }
        }
        else -> null
      }
    }
  }
}
