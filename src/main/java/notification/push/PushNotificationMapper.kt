/*
 * Converts push notifications from the server response into app models. Each raw entry's JSON
 * payload is decoded, its numeric operation id is mapped to an OperationId, and its ISO time is
 * turned into a relative TimeResult measured against a Clock. ResponsePushNotification becomes
 * PushNotificationData, which becomes LocalPushNotification, and a list of those can be turned
 * back into an update request.
 */
package notification.push

import com.calvelia.nfresponder.apis.features.notification.model.LocalPushNotification
import com.calvelia.nfresponder.apis.features.notification.model.OperationId
import com.calvelia.nfresponder.apis.features.notification.model.OperationId.*
import com.calvelia.nfresponder.apis.features.notification.model.Payload
import com.calvelia.nfresponder.apis.features.notification.model.PushNotificationData
import com.calvelia.nfresponder.apis.features.notification.model.TimeResult
import com.calvelia.nfresponder.apis.features.notification.model.TimeResult.*
import com.calvelia.nfresponder.apis.features.userpushnotification.model.ResponsePushNotification
import com.calvelia.nfresponder.apis.features.userpushnotification.model.UpdatePushNotification
import com.calvelia.nfresponder.apis.features.userpushnotification.model.UserUpdatePushNotifications

import app.time2.Clock
import app.time2.SystemClock2

import kotlinx.datetime.Instant

import kotlinx.serialization.json.Json

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/**
 * Any id not listed, including unknown ones, falls through to
 * OPERATION_ID_NOTIFICATION_AREA_ALERT_STATE_CHANGED.
 */
fun toOperationId(operationId: Long): OperationId = when (operationId) {
    102L -> OPERATION_ID_NOTIFICATION_NEW_INCIDENT
    103L -> OPERATION_ID_NOTIFICATION_UPDATE_INCIDENT
    104L -> OPERATION_ID_NOTIFICATION_UPDATE_ADDRESS_OF_INCIDENT
    110L -> OPERATION_ID_NOTIFICATION_CLOSE_INCIDENT
    120L -> OPERATION_ID_NOTIFICATION_NEW_MESSAGE
    150L -> OPERATION_ID_NOTIFICATION_PTT_INVITATION_MESSAGE
    160L -> OPERATION_ID_NOTIFICATION_ESCORT_OR_SLA_REMINDER
    170L -> OPERATION_ID_NOTIFICATION_ESCORT_OR_SLA_ACTIVATION
    200L -> OPERATION_ID_NOTIFICATION_GENERIC_API_UPDATE
    else -> OPERATION_ID_NOTIFICATION_AREA_ALERT_STATE_CHANGED
}

/**
 * Instant.parse expects an ISO-8601 instant and throws on anything else. The elapsed time is
 * bucketed by the first threshold it falls under and floored within that bucket. For example, 20
 * days gives Weeks(2), 10 days gives Week, and 90 minutes gives Hour.
 */
fun toTimeResult(time: String, timeProvider: Clock): TimeResult {
    val utcTimestamp = Instant.parse(time)
    val instant = timeProvider.now()
    val timeDiff: Duration = instant - utcTimestamp


    return when {
        // A time in the future gives a negative difference, so it also lands here.
        timeDiff < 1.minutes -> Now
        timeDiff < 1.hours -> {
            val minutes = timeDiff.inWholeMinutes
            if (minutes > 1) {
                Mins(minutes)
            } else {
                Min
            }
        }

        timeDiff < 1.days -> {
            val hours = timeDiff.inWholeHours
            if (hours > 1) {
                Hours(hours)
            } else {
                Hour
            }
        }

        timeDiff < 7.days -> {
            val days = timeDiff.inWholeDays
            if (days > 1) {
                Days(days)
            } else {
                Day
            }
        }
        timeDiff < 30.days -> {
            val weeks = timeDiff.inWholeDays / 7
            if (weeks > 1) {
                Weeks(weeks)
            } else {
                Week
            }
        }
        timeDiff < 365.days -> {
            // Months use 30-day blocks, so 59 days still reads as Month.
            val months = timeDiff.inWholeDays / 30
            if (months > 1) {
                Months(months)
            } else {
                Month
            }
        }
        else -> {
            val years = timeDiff.inWholeDays / 365
            if (years > 1) {
                Years(years)
            } else {
                Year
            }
        }
    }
}

/**
 * Ignores unknown keys, accepts lenient syntax, and coerces null or unknown enum values to the
 * property defaults.
 */
fun createJson(): Json {
    return Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true

    }
}
fun ResponsePushNotification.toPushNotificationData(): List<PushNotificationData> {
    return pushNotificationList.map {
        val operationId = it.operationId
        val payload = it.payload
        // A payload that fails to decode becomes null rather than failing the whole list. It later
        // maps to empty text and incident id -1.
        val payloadEntity = try {
            with(createJson()) {
                decodeFromString<Payload>(payload)
            }
        } catch (ex: Exception) {
            null
        }
        val time = it.time
        val readNotification = it.isReadNotification
        PushNotificationData(
            it.Id, mobileId, operationId, orgId, payloadEntity, time, readNotification
        )
    }
}

fun List<PushNotificationData>.toLocalPushNotifications(): List<LocalPushNotification> {
    // Every item is measured against SystemClock2. To control the reference time, pass a different
    // Clock to toLocalPushNotification.
    val timeProvider: Clock = SystemClock2()
    return map { pushNotificationData ->
        pushNotificationData.toLocalPushNotification(timeProvider)
    }
}

fun List<LocalPushNotification>.buildUpdateRequest(): UserUpdatePushNotifications {
    // Only entries with a non-null incidentId are included, and each becomes an
    // UpdatePushNotification with both boolean flags set to true.
    return filter { it.incidentId != null }.map {
        UpdatePushNotification(it.notificationId, it.organizationId, it.mobileUserId, true, true)
    }.let {
        UserUpdatePushNotifications(it.toMutableList())
    }
}

fun PushNotificationData.toLocalPushNotification(timeProvider: Clock): LocalPushNotification {
    val timeResult = toTimeResult(time, timeProvider)
    val payload = payload
    val text = payload?.notification?.body ?: ""
    return LocalPushNotification(toOperationId(operationId),
        timeResult,
        text,
        payload?.data?.incidentId ?: -1,
        operationId,
        mobileUserId,
        organizationId,
        id)
}
