package com.calvelia.nfresponder.apis.model.mission

import android.content.Context
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushListener
import com.calvelia.nfresponder.apis.model.pushnotifications.PushDispatcher
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import java.util.concurrent.ConcurrentHashMap
import app.json2.JsonBuilder
import app.json2.mapObjects
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import app.mission.CurrentDetails
import app.net.ApiClient
import app.net.ServerUrlBuilder

/**
 * In-memory store of the currently available incident details.
 * The store asynchronously re-fetches the details whenever a push
 * notification or a native incident state change occurs.
 */
object IncidentDetailsStore {
    private val details = ConcurrentHashMap<Long, CurrentDetails>()

    /**
     * Keeps an existing entry for this id. Returns it, or null when the new entry was added.
     */
    fun addDetails(incidentId: Long, remainingTimeInSec: Long) =
            details.putIfAbsent(incidentId, CurrentDetails(incidentId, remainingTimeInSec))

    fun putWithStatus(incidentId: Long, lastStatusId: Int) =
        details.putIfAbsent(incidentId, CurrentDetails().apply {
            this.incidentId = incidentId
            this.lastStatusId = lastStatusId
        })

    fun findDetails(incidentId: Long) = details[incidentId]
    fun getAllDetails() = details.values.toList()

    /** refreshes the details upon push notifications and incident changes */
    private class StoreChangeListener():  PushListener, IncidentChangeRegistrar.OnIncidentChangeListener {

        /** nothing to do for this kind of push notification */
        override fun onPush(context: Context, pnGenPayload: GenericPushPayload) {}

        /** code 102 adds the incident and refreshes, code 110 drops it */
        override fun onPush(context: Context,  mmisCode: Int,  pnData: PNData) {
            when(mmisCode) {
                102 -> {
                    val listener = IncidentDetailsStore
                    val results = listener.addDetails(pnData.missionId, pnData.getTimeLeft())
                    // putIfAbsent returns null for a newly added incident. Otherwise it returns
                    // the entry already held, which is refreshed only if valid.
                    if (results == null || results.isValid())
                        listener.refreshDetails(500L)
                }
                110 -> {
                    // Removing an id that isn't held does nothing.
                    details.remove(pnData.missionId)
                }
            }
        }

        /**
         * upon receiving an incident/native state change, refresh details
         * gracefully, as there could be state changes impacting the entire set
         */
        override fun onIncidentChanged(eventType: IncidentChangeRegistrar.Event,
                                       incidentId: Long,
                                       statusId: Int) {
            val listened = IncidentDetailsStore
            val found = listened.findDetails(incidentId)
            // putIfAbsent below never replaces an existing entry, so a known incident's status is
            // updated in place here.
            found?.lastStatusId = statusId
            val results = listened.putWithStatus(incidentId, statusId)
            if (results == null || results.isValid())
                listened.refreshDetails(500L)
        }
    }
    private val listener = StoreChangeListener()
    fun registerListeners() {
        val pushRegistrar = CallbackRegistry.getInstance()
            .getOrCreate("PushNotificationRegistrar", PushDispatcher::class.java) as PushDispatcher
        pushRegistrar.addListener(listener)
        IncidentChangeRegistrar.register(listener)
        // Fetches right away with no delay, so the store fills without waiting for a push.
        refreshDetails()
    }

    private var refreshJob: Job? = null

    /**
     * Launches a refresh of the details after the given delay, unless a
     * refresh is still running, in which case that job is returned.
     */
    @Synchronized
    fun refreshDetails(precedingDelay: Long = 0L): Job {
        // While a refresh is active, the caller gets that job back and its own delay is ignored.
        val refreshJobRunning = refreshJob?.takeIf { it.isActive }

        // at most one at a given time
        if (refreshJobRunning != null)
            return refreshJobRunning

        return JMCoroutines.launch {

            if (precedingDelay > 0)
                delay(precedingDelay)

            // delegate the actual work to the member function
            fetchDetails()

            // restore the property to allow other clients to call the method again
            refreshJob = null
        }.also {
            // Runs inside the synchronized call, so a concurrent caller sees this job as active.
            refreshJob = it
        }
    }

    /**
     * Uses the same monitor as refreshDetails, so a refreshDetails call waits while a fetch runs.
     */
    @Synchronized
    fun fetchDetails() {
        val configurationStore = ConfigurationStore.getInstance()
        val requestedIds = details.keys.toSet()
        val json2_ = JsonBuilder()
            .putNumber("UserId", configurationStore.userId)
            .putList("IncidentIDs", details.keys)
            .json
        val serverUrl_ = ServerUrlBuilder()
            .buildApiPath("incident/IncidentStateForMobile/json/#org/#org")
            .build()
            .toString()
        val results = ApiClient().post(serverUrl_, json2_.toString())
        // A failed request leaves the current details unchanged.
        if (results.isSuccess) {
            // no incident states in the response: keep the current details
            val incidentStates = results.jsonBody().optJSONArray("IncidentStates") ?: return

            // replace the requested details with the valid ones of the response
            details.keys.removeAll(requestedIds)
            // Entries missing from the response or invalid are dropped. If an id appears twice,
            // toMap keeps the last one.
            val newIncidentDetails = incidentStates.mapObjects { CurrentDetails().parse(it) }
                .filter { it.isValid() }
                .map { it.incidentId to it }
                .toMap()

            details.putAll(newIncidentDetails)
        }
    }

    fun unregisterListeners() {
        // The details are cleared first, before the listeners that could add entries are removed.
        details.clear()
        val pushRegistrar = CallbackRegistry.getInstance()
            .getOrCreate("PushNotificationRegistrar", PushDispatcher::class.java) as PushDispatcher
        pushRegistrar.removeListener(listener)
        IncidentChangeRegistrar.unregister(listener)
    }

}
