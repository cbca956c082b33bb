/*
 * Reports incident status changes to the server and, when the server accepts one, updates local
 * state to match. The public entry points differ only in how they run: reportStateNow blocks,
 * reportStateInBackground runs on an IO coroutine, reportCancellation picks a status from a
 * reason, and reportStateIfNotInFlight skips an incident that already has a report running. All of
 * them go through sendStatusUpdate, which checks InhibitRules against the stored last status,
 * posts JSON with optional location, and on success dispatches a change event and updates
 * SystemState. LooperThreadPool ties each incident id to one fixed thread.
 */
package com.calvelia.nfresponder.apis.model.mission

import android.content.Context
import app.json2.JsonBuilder
import app.location3.LocationRequest2
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import app.state.GlobalUserState
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.features.policies.model.AppState
import com.calvelia.nfresponder.apis.features.policies.model.mapper.toAppState
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.utils.threading.LooperThread
import com.calvelia.nfresponder.apis.utils.threading.Stopwatch
import java.util.concurrent.ConcurrentSkipListSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object IncidentStateActions: KoinComponent {

    // Each rule returns true when the status must not be reported.
    class InhibitRules() {
        /**
         * Blocks any status above 101 when the stored last status is 21, so last 21 and new 120 is
         * blocked. With no stored details it never blocks.
         */
        private fun didNotRespondRule(incidentId: Long, incidentStatusId: Int): Boolean {
            val incidentDetails = IncidentDetailsStore.findDetails(incidentId)
            return incidentDetails != null && incidentDetails.lastStatusId == 21 && incidentStatusId > 101
        }

        /**
         * Blocks 101 unless the stored last status is exactly 100, and also blocks it when no
         * details are stored.
         */
        private fun calledOnlyAfterSent(incidentId: Long, incidentStatusId: Int): Boolean {
            if ( 101 == incidentStatusId ) {
                val incidentDetails = IncidentDetailsStore.findDetails(incidentId)
                if (incidentDetails == null || incidentDetails.lastStatusId != 100) {
                    return true
                }
            }
            return false
        }

        /**
         * Blocks sending the status that is already stored as last, so each status change is
         * reported once.
         */
        private fun dontRepeatTheSameStatus(incidentId: Long, incidentStatusId: Int): Boolean {
            val incidentDetails = IncidentDetailsStore.findDetails(incidentId)
            return incidentDetails != null && incidentStatusId == incidentDetails.lastStatusId
        }

        /**
         * Each rule looks up the details on its own, and allowsStatus stops at the first rule that
         * returns true.
         */
        private val rules = listOf(::didNotRespondRule, ::calledOnlyAfterSent, ::dontRepeatTheSameStatus)

        /**
         * Returns true only when none of the three rules fires.
         */
        fun allowsStatus(incidentId: Long, incidentStatusId: Int): Boolean {
            for (rule in rules) {
                if (rule(incidentId, incidentStatusId)) return false
            }
            return true
        }
    }
    /**
     * For these statuses a current location is fetched even when the location request is ready.
     */
    private val locationStatusIds = setOf(120, 121, 110, 111)
    /**
     * Holds ids with a report running in reportStateIfNotInFlight. The concurrent set makes add an
     * atomic check-and-insert across threads.
     */
    private val inFlightIncidents  = ConcurrentSkipListSet<Long>()
    /**
     * All six threads are built when this object is first used.
     */
    private val threadPool : LooperThreadPool = LooperThreadPool(6)

    /**
     * Resolved lazily by Koin on first access, which happens only after a successful report.
     */
    private val service : GlobalUserState by inject()

    private val inhibitRules = InhibitRules()

    data class ReportStateResult(val isSuccess: Boolean, val retcode: ApiResponse?)

    fun getThreadFor(incidentId: Long): LooperThread {
        return threadPool.getThread(incidentId)
    }

    /**
     * ABORTED_FROM_INCIDENT maps to 253 and every other reason maps to 252. The caller gets no
     * result back.
     */
    fun reportCancellation(context: Context, missionId: Long, reason: PNData.IncidentCancellationReason) {
        val statusId = when (reason) {
            PNData.IncidentCancellationReason.ABORTED_FROM_INCIDENT -> 253
            else -> 252
        }
        reportStateInBackground(context, missionId, statusId)
    }
    fun reportStateInBackground(context: Context, incidentId: Long, incidentStatusId: Int) {
        // The coroutine isn't tied to any lifecycle, and its ReportStateResult is dropped.
        GlobalScope.launch(Dispatchers.IO) {
            reportStateNow(context, incidentId, incidentStatusId)
        }
    }

    fun reportStateIfNotInFlight(context: Context, incidentId: Long, incidentStatusId: Int) : ReportStateResult {
        // add returns false when the id is already present, so a second caller gets failure with a
        // null retcode and sends no request.
        if (!inFlightIncidents.add(incidentId)) {
            return ReportStateResult(false, null)
        }
        try {
            return sendStatusUpdate(context, incidentId, incidentStatusId)
        } finally {
            // Runs even when sendStatusUpdate throws, so the incident is never left marked as in
            // flight.
            inFlightIncidents.remove(incidentId)
        }
    }

    fun isAllowed(incidentId: Long, incidentStatusId: Int): Boolean {
        return inhibitRules.allowsStatus(incidentId, incidentStatusId)
    }

    /**
     * Does the network call on the caller's thread, with no in-flight guard.
     */
    fun reportStateNow(context: Context, incidentId: Long, incidentStatusId: Int) : ReportStateResult {
        return sendStatusUpdate(context, incidentId, incidentStatusId)
    }
    private fun sendStatusUpdate(context: Context, incidentId: Long, incidentStatusId: Int ): ReportStateResult {
        // Status 101 skips the inhibit rules here, so calledOnlyAfterSent only affects direct
        // callers of isAllowed.
        if (101 != incidentStatusId && ! isAllowed(incidentId, incidentStatusId)) {
            return ReportStateResult(false, null)
        }
        val events = mutableListOf<String>()

        events.add("Reporting status $incidentStatusId for incident $incidentId")

        val config = ConfigurationStore.instance

        val url = ServerUrlBuilder().buildApiPath("incident/SetIncidentStatus/json/#org/#org").toString()
        val json = JsonBuilder(
            "IncidentId" to incidentId,
            "UserId" to config.userId,
            "StatusId" to incidentStatusId,
            "AllowMultiFormsValidation" to true,
        )
        val locationRequest = LocationRequest2.create(
            context
        )

        // A location is added when the request isn't ready or the status is in locationStatusIds.
        // A null location sends the report without coordinates.
        if (!locationRequest.isReady() || locationStatusIds.contains(incidentStatusId)) {
            val location = locationRequest
                .setForceCurrentLocation(true)
                .getCurrentLocation(0)
            if (location != null) {
                json.putAll(
                    "LocationAgeInSeconds" to TimeUtil.elapsedSecondsSince(location.time),
                    "Latitude" to location.latitude,
                    "Longtitude" to location.longitude
                )
            }
        }
        val sw = Stopwatch()
        val response = ApiClient().post(url, json.toString())
        events.add("Transaction took ${sw.elapsed()}")
        // A request fails if HTTP fails or the body has a StatusUpdateErrorCode other than -1. A
        // missing code defaults to -1 and counts as success, while a code of 0 means failure.
        val result = if (!response.isSuccessful() || response.jsonBody().optInt("StatusUpdateErrorCode", -1) != -1) {
            events.add(
                "Failed, ErrCode: ${response.statusCode()}, Message ${
                    response.message()
                }, Exception ${response.exception()}"
            )
            ReportStateResult( false, response)
        } else {
            events.add("Succeeded")
            // Local changes happen only after the server accepts, and the user state is updated
            // only when the status maps to OnScene or EnRoute.
            IncidentChangeRegistrar.dispatch(IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE, incidentId, incidentStatusId)
            SystemState.getOrCreateInstance().updateMissionStatus(
                incidentId,
                incidentStatusId
            )
            val appState = SystemState.getOrCreateInstance().statusForCode(incidentStatusId).toAppState()
            if (appState == AppState.OnScene || appState == AppState.EnRoute) {
                service.updateFromStatus(incidentStatusId, incidentId)
            }
            ReportStateResult(true, response)
        }
        events.add("Finished after ${sw.elapsed()}")
        return result
    }

    // Incidents are spread over a fixed set of threads by their id.
    class LooperThreadPool(size: Int) {
        private val threads = Array(size) { i -> LooperThread().setName("IncidentStateActions_$i") }

        /**
         * The id modulo the pool size picks the thread, so id 14 with 6 threads gets thread 2. One
         * incident always gets the same thread, so work posted there runs in order.
         */
        private fun getIndex(incidentId: Long) = (incidentId % threads.size).toInt()

        fun getThread(incidentId: Long) = threads[getIndex(incidentId)]
    }
}
