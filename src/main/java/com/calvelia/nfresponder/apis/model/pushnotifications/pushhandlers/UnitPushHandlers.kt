/*
 * Keeps the unit fields of the stored user details in step with unit pushes. handle builds a
 * UnitData from the payload and stops if it equals what ConfigurationStore holds. Otherwise it
 * saves the new values, forwards the payload to the registrar, and for an assignment or removal
 * plays a sound and shows a notification. A repeated push does nothing.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications.pushhandlers

import android.content.Context
import com.calvelia.nfresponder.apis.model.alert_model.AlertModel
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundType
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.ui.notifications.NotificationTextFormatter
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Handles unit assignment/removal pushes. Updates the locally stored
 * (unitId, unitUserId, unit label), notifies the registrar and posts an
 * informative notification, but only when the incoming data differs from
 * what is stored.
 */
class UnitPushHandlers(context: Context): PushHandler(context), KoinComponent {

    private val notificationsWrapper: NotificationsWrapper by inject()

    data class UnitData(
        val id: Long,
        val userId: Long,
        val name: String
    ) {
        // A stored null never equals a built value, so stored nulls always count as a change. For
        // example, a removal with stored (null, null, null) still writes (-1, -1, "").
        fun matches(id: Long?, userId: Long?, name: String?): Boolean {
            return this.id == id && this.userId == userId && this.name == name
        }
    }

    override fun handle(data: GenericPushPayload) {
        val storedData = ConfigurationStore.getInstance().userDetails

        // -1 and "" stand for no unit, so an assignment whose three fields are all missing is
        // stored like a removal.
        val unitData = when {
            data is GenericPushPayload.RemovedFromUnitPayload -> {
                UnitData(
                    id = -1L,
                    userId = -1L,
                    name = ""
                )
            }

            data is GenericPushPayload.AssignToUnitPayload -> {
                UnitData(
                    id = data.unitId ?: -1L,
                    userId = data.unitUserId ?: -1L,
                    name = data.unitName ?: ""
                )
            }

            else -> {
                // Other payload types also map to no unit; they can clear and forward the stored
                // unit, and the later when then returns before any notification.
                UnitData(
                    id = -1L,
                    userId = -1L,
                    name = ""
                )
            }
        }

        // Example: stored (5, 9, "Alpha") and an assignment with unit 5, user 9 and name "Alpha"
        // match, so nothing is saved, forwarded or shown.
        if (unitData.matches(storedData.unitId, storedData.unitUserId, storedData.unitName)) {
            return
        }

        storedData.unitId = unitData.id
        storedData.unitUserId = unitData.userId
        storedData.unitName = unitData.name

        ConfigurationStore.getInstance().setUserDetails(context, storedData, true)


        notifyRegistrar(data)

        val notif = when {
            data is GenericPushPayload.AssignToUnitPayload -> {
                NotificationTextFormatter(context).buildAssignedToUnitText(data)
            }

            data is GenericPushPayload.RemovedFromUnitPayload -> {
                NotificationTextFormatter(context).buildRemovedFromUnitText(data)
            }

            else -> return
        }

        val title = notif.title
        val body = notif.body

        // Title and body are read before the launch.
        launchOnMain {
            AlertModel.instance.playAlert(AlertSoundType.INCIDENT_CLOSED)
            notificationsWrapper.showSimpleNotification(title, body)
        }

    }
}
