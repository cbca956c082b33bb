package com.calvelia.nfresponder.apis.model.pushnotifications

import android.content.Context
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.mission.Query3CachedFetcher
import com.calvelia.nfresponder.apis.model.pushnotifications.pushhandlers.CollectivePushHandler
import com.calvelia.nfresponder.apis.model.pushnotifications.pushhandlers.SettingsPushHandler
import com.calvelia.nfresponder.apis.model.pushnotifications.pushhandlers.UnitPushHandlers
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.state.GlobalUserState

/*
    Tracks push notification events, updates local data and fires callbacks

    Features:
    - Dispatches each push payload to the handler for its category
    - Refreshes the user's status when a collective message reports an incident
*/

@Suppress("unused", "EnumEntryName")
object PushDispatcher2 : KoinComponent {

    /**
     * Read from ConfigurationStore on each use, so a later change to the stored user id is seen here.
     */
    private val userId: Long get() = loadUserId()
    private fun loadUserId(): Long = ConfigurationStore.getInstance().userId

    private val repository: GlobalUserState by inject()

    /**
     * Payload types not matched below are dropped with no action. A new handler is built for every
     * push, with the caller's context.
     */
    fun dispatch(context: Context, data: GenericPushPayload) {

        when (data) {
            is GenericPushPayload.RemovedFromUnitPayload,
            is GenericPushPayload.AssignToUnitPayload -> {
                // Updates local data store related to the unit
                // And notifies the push registrar
                val pushHandler = UnitPushHandlers(context)
                pushHandler.handle(data)
            }

            is GenericPushPayload.RemovedPolicyPayload,
            is GenericPushPayload.AssignedPolicyPayload -> {
                val pushHandler = SettingsPushHandler(context)
                pushHandler.handle(data)
            }


            is GenericPushPayload.CollectiveMessagePayload -> {
                val pushHandler = CollectivePushHandler(context)
                pushHandler.handle(data)
            }
        }
    }

    /**
     * Only takes effect for a collective message whose "incidentId" parses as a Long. A missing or
     * non-numeric value maps to -1 and nothing is fetched. For example, "42" gives 42 and "abc"
     * gives -1.
     */
    fun handleIncidentClosed(data: GenericPushPayload) {
        if (data is GenericPushPayload.CollectiveMessagePayload) {
            // A value that is present but is not a String throws here.
            val incidentIdStr = data.map["incidentId"]
            val incidentId = incidentIdStr?.toLongOrNull() ?: -1L
            if (incidentId != -1L) {
                // Forced refresh, so the update below uses the incident as fetched now rather than
                // a cached copy.
                val closedIncident = Query3CachedFetcher
                    .instance.fetchIncident(incidentId, forceLoad = true)

                // If the incident cannot be fetched or does not list this user, the status is left
                // unchanged.
                val assetInfo = closedIncident?.findUser(userId)

                assetInfo?.also {
                    repository.updateFromStatus(assetInfo.userStatus, incidentId)
                }
            }
        }
    }
}
