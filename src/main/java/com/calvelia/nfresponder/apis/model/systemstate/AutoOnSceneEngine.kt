/*
 * Reports a user's arrival at an incident automatically by checking location fixes against a
 * stored centre point and radius for each incident. Incident change events and calls to
 * trackIncident create or update IncidentRequest entries in the requests map. Incident status then
 * sets each entry to idle, armed or already reported. Every fix, whether from the engine's own
 * listener or a one-off read, goes through scheduleCheck, which posts reportOnArrival for that
 * incident. reportOnArrival moves a request from ARMED to BEING_REPORTED to ALREADY_REPORTED with
 * compare-and-set, so concurrent fixes cannot start two reports for one armed request, and the map
 * is saved as JSON in preferences.
 */
package com.calvelia.nfresponder.apis.model.systemstate

import android.content.Context
import android.location.Location
import com.calvelia.nfresponder.apis.features.reporter.model.ReportType
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.location.LocationGuardDescriptor
import com.calvelia.nfresponder.apis.model.mission.IncidentChangeRegistrar
import com.calvelia.nfresponder.apis.model.mission.IncidentStateActions
import com.calvelia.nfresponder.apis.model.mission.Query3CachedFetcher
import com.calvelia.nfresponder.apis.ui.screens.ResponderFragment
import app.location3.LocationListener2
import app.location3.LocationRequest2
import app.mission.MissionDetails
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.secure.storage.PreferenceStore
import app.time2.TimeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Instances come from getOrCreate; init loads the saved requests before registering the location
 * and incident listeners, so callbacks start on a loaded map.
 */
class AutoOnSceneEngine private constructor(context: Context) {

    /**
     * Keyed by incident id; a key of -1 can come from a saved key that is not a number, as
     * loadRequests shows.
     */
    private val requests: ConcurrentHashMap<Long, IncidentRequest> = ConcurrentHashMap()

    /**
     * Screen refreshed after a successful report; it is set and cleared only through
     * setResponderFragment.
     */
    private var responderFragment: ResponderFragment? = null

    /**
     * Holds the application context weakly; scheduleCheck and trackIncident skip their work once
     * it has been cleared.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext)
    private val incidentListener: OnIncidentChangeListener = OnIncidentChangeListener()
    private val locationProvider: LocationRequest2
    private val locationListener: LocationListener2Impl

    private val appContext: Context?
        get() = contextRef.get()

    init {
        loadRequests(context)
        locationProvider = LocationRequest2.create(context)
        locationListener = LocationListener2Impl()
        locationProvider.addListener(locationListener)

        // Register the native-incident change listener
        IncidentChangeRegistrar.register(incidentListener)
    }

    /**
     * Does nothing without a context or a fix; otherwise the distance check and any report run
     * later, away from the caller's thread.
     */
    private fun scheduleCheck(
        request: IncidentRequest,
        aboutLocation: Location?
    ) {
        val context = appContext ?: return
        if (aboutLocation == null) return

        val engine = this@AutoOnSceneEngine
        // Posted to whatever IncidentStateActions returns for this incident id, so a location
        // callback or IO coroutine returns without waiting for the report.
        IncidentStateActions.getThreadFor(request.incidentId).post{

            reportOnArrival(request, aboutLocation, context, engine)
        }
    }

    /**
     * Reports only when the fix is within the request's proximity and the request can be moved
     * from ARMED to BEING_REPORTED; every outcome other than success returns it to ARMED.
     */
    private fun reportOnArrival(
        request: IncidentRequest,
        location: Location,
        context: Context,
        engine: AutoOnSceneEngine
    ) {
        val requestLocation = request.location ?: return

        val distM = requestLocation.distanceTo(location)
        // Example: with proximity 150, a fix 120 m from the centre goes on, and a fix 200 m away
        // returns with the state unchanged.
        if (distM > request.proximity) return

        // Self-dispatched incidents are armed once the user arrives
        val reportTypes = Companion.reportTypes
        // Only an IDLE request is armed here, and the entry is removed whatever the state was, so
        // self-dispatch arming applies to the first fix within range.
        if (reportTypes.containsKey(request.incidentId) && reportTypes[request.incidentId] === ReportType.SELF_DISPATCH) {
            request.state.compareAndSet(
                LocationGuardDescriptor.State.IDLE,
                LocationGuardDescriptor.State.ARMED
            )
            reportTypes.remove(request.incidentId)
        }

        // Atomic transition: ARMED -> BEING_REPORTED
        if (!request.state.compareAndSet(
                LocationGuardDescriptor.State.ARMED, LocationGuardDescriptor.State.BEING_REPORTED)
        ) {
            return
        }

        // Set before the radius check, so attempts that roll back still change it.
        request.timestamp = TimeUtil.nowMillis()
        try {
            // The radius is read again at report time, so a value that has become zero, missing or
            // non-numeric since tracking falls to 0 and stops the report.
            val radius = ConfigurationStore.getInstance().orgConfigs[129]?.toLongOrNull() ?: 0L

            if (radius > 0) {
                // Reports status 120 for the incident; only the result's isSuccess is checked.
                val ok = IncidentStateActions.reportStateNow(
                    context,
                    request.incidentId,
                    120
                )
                    .isSuccess

                if (ok) {
                    // Mark as reported
                    request.state.compareAndSet(
                        LocationGuardDescriptor.State.BEING_REPORTED,
                        LocationGuardDescriptor.State.ALREADY_REPORTED)

                    engine.responderFragment?.refreshIncident()
                    // The request is saved only after success; the rollback paths leave storage
                    // unchanged.
                    engine.saveRequests()
                } else {
                    // Rollback for retry
                    request.state.compareAndSet(
                        LocationGuardDescriptor.State.BEING_REPORTED,
                        LocationGuardDescriptor.State.ARMED
                    )
                }
            } else {
                // No report without a positive radius; return to ARMED so a later fix can retry.
                request.state.compareAndSet(
                    LocationGuardDescriptor.State.BEING_REPORTED,
                    LocationGuardDescriptor.State.ARMED
                )
            }
        } catch (e: Exception) {
            // An exception from the config lookup or the report call puts the request back to
            // ARMED, so the next fix in range tries again.
            request.state.compareAndSet(
                LocationGuardDescriptor.State.BEING_REPORTED,
                LocationGuardDescriptor.State.ARMED
            )
        }
    }

    /**
     * Replaces the in-memory map only when the stored JSON has content; otherwise the map stays as
     * it was.
     */
    private fun loadRequests(context: Context) {
        val parser = JsonParser2(
            PreferenceStore.getString(
                context,
                "AutoOnSceneEngineData",
                ""
            )
        )

        if (!parser.isEmpty()) {
            requests.clear()
            // A key that does not parse as a number becomes -1, so several such keys collapse onto
            // one entry, and the last one read wins.
            requests.putAll(
                parser.keys().map { key -> (key.toLongOrNull() ?: -1L) to IncidentRequest(parser.getObjectParser(key)) })
        }
    }

    private fun forIncident(incident: Long): AutoOnSceneEngine {
        return this@AutoOnSceneEngine
    }

    /**
     * Writes the whole map as one JSON object keyed by incident id strings and overwrites the
     * value that loadRequests reads.
     */
    private fun saveRequests() {
        val context = appContext
        var builder = JsonBuilder()
        requests.entries.forEach { builder = builder.putJson(it.key.toString(), it.value.toJson()) }
        PreferenceStore.putString(context, "AutoOnSceneEngineData", builder.toString())
    }

    /**
     * Ignores incident ids of 0 or below; for a positive radius it creates or refreshes the
     * request and checks it against the current fix at once.
     */
    fun trackIncident(incident: Long, centrePoint: Location): AutoOnSceneEngine {
        if (incident <= 0) return this@AutoOnSceneEngine

        // Org config 129 holds the auto on-scene radius
        val config = ConfigurationStore.getInstance().orgConfigs
        // A missing or non-numeric radius returns before saving, while a zero or negative radius
        // creates nothing but still reaches saveRequests.
        val radius = config[129]?.toLongOrNull() ?: return this@AutoOnSceneEngine

            if (radius <= 0) forIncident(incident)
            else {
                // putIfAbsent returns the existing request, which is updated in place so its state
                // is kept; null means the new request was stored and is read back.
                var request = requests.putIfAbsent(
                    incident,
                    IncidentRequest(centrePoint, radius, incident)
                )

                if (request != null) {
                    request.location = centrePoint
                    request.proximity = radius
                    request.incidentId = incident
                } else request = requests[incident]

                // A one-off fix; if it is null, scheduleCheck returns and the request waits for
                // the listener's next fix.
                appContext?.let { scheduleCheck(request!!, LocationRequest2.create(it).getCurrentLocation(0)) }
            }

            saveRequests()
        return this@AutoOnSceneEngine
    }

    fun setResponderFragment(responderFragment: ResponderFragment?) {
        this.responderFragment = responderFragment
    }

    /**
     * Incident Change Listener
     */
    inner class OnIncidentChangeListener : IncidentChangeRegistrar.OnIncidentChangeListener {
        /**
         * Ignores every event unless the radius config parses to a positive float; the rest of the
         * work runs on an IO coroutine because handleIncident fetches incident details.
         */
        override fun onIncidentChanged(
            eventType: IncidentChangeRegistrar.Event,
            incidentId: Long,
            statusId: Int
        ) {
            val dismissRadius = ConfigurationStore.getInstance().orgConfigs[129]?.toFloatOrNull()?:0.0f

            if (dismissRadius <= 0.0f) return

            GlobalScope.launch(Dispatchers.IO) {
                when (eventType) {
                    IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE -> {
                        handleIncident(incidentId, statusId)
                    }

                    IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE ->  forIncident(incidentId)
                }
            }
        }

        /**
         * Syncs a request's state with the user's status on the incident and checks it at once
         * when that status is active.
         */
        private fun handleIncident(incidentId: Long, statusId: Int) {
            var status = statusId
            val config = ConfigurationStore.getInstance()
            // When no details come back, status keeps the statusId passed in and tracking is not
            // refreshed.
            val details = Query3CachedFetcher.instance.fetchIncident(incidentId)

            if (details != null) {
                val user = details.findUser(config.userId) ?: return
                // The user's own status on the incident replaces the reported one
                status = user.userStatus
                // A negative user status, a finished incident, an unavailable status or an
                // excluded status ends handling before any request is looked up.
                details.apply { if (status < 0 || isFinished() || isUnavailableStatus(user.userStatus) ||
                        excludedStatusIds.contains(user.userStatus)) {
                    forIncident(incidentId)
                    return
                }
                // Tracking again with the incident's coordinates also moves the centre and radius
                // of an existing request.
                if(MissionDetails.isValidCoordinates(this)) trackIncident (incidentId, Location("Incident").also {
                            it.longitude=longitude
                            it.latitude=latitude
                            it.time=TimeUtil.systemNowMillis()
                        })}
            }

            // Incidents that were never tracked, for example because the radius was not positive,
            // stop here.
            val request = requests[incidentId]
            request?:return

            val active = activeStatusIds.contains(status)
            // Prefers a new provider that allows a retrospective fix and falls back to the
            // engine's provider when the context is gone.
            val provider = appContext?.let{ctx-> LocationRequest2.create(ctx).setAllowRetrospective(true)}?:locationProvider
            val location = provider.getCurrentLocation(0)

            // With no fix now, the engine's provider is asked for an update, and its listener then
            // runs scheduleCheck for every request.
            if (location==null) locationProvider.requestUpdate()

            // If status is active, arm the request
            if (active) {
                // Arms only from IDLE, so a request that is ALREADY_REPORTED or BEING_REPORTED
                // keeps that state.
                request.state.compareAndSet(
                    LocationGuardDescriptor.State.IDLE,
                    LocationGuardDescriptor.State.ARMED)
            }
            else {
                // Otherwise mark as already reported when on scene, else idle
                request.state.set((if (isOnScene(status)) LocationGuardDescriptor.State.ALREADY_REPORTED
                else LocationGuardDescriptor.State.IDLE))
                if (isDoneOrClosed(status)) forIncident(incidentId)
            }
            // Example: status 110 arms an IDLE request and, with a fix, checks it at once; status
            // 121 sets ALREADY_REPORTED, so later fixes fail the ARMED check in reportOnArrival;
            // status 130 sets IDLE.
            if (active && location != null && request.state.get() == LocationGuardDescriptor.State.ARMED)
                scheduleCheck(request, location)
        }
        private fun isOnScene(statusId: Int): Boolean { return (statusId==120||statusId==121) }
        private fun isDoneOrClosed(statusId: Int): Boolean { return statusId >= 200}
    }

    /**
     * Each fix from the engine's provider schedules a check for every request, and only the ARMED
     * ones within range go on to report.
     */
    private inner class LocationListener2Impl : LocationListener2 {
        override fun onLocation(location: Location) {
            requests.values.forEach{ req-> scheduleCheck(req,location) }
        }

        /**
         * Reported fixes are ignored.
         */
        override fun onLocationReported(location: Location) {
        }
    }

    /**
     * One tracked incident: the centre, proximity and atomic state come from
     * LocationGuardDescriptor, and this class adds the incident id and the time of the last report
     * attempt.
     */
    private class IncidentRequest : LocationGuardDescriptor {
         var timestamp: Long = -1L
         var incidentId: Long = 0L

        constructor(
            centrePoint: Location,
            radiusM: Long,
            incident: Long
        ) : super(centrePoint, radiusM) {
            incidentId = incident
        }

        /**
         * Rebuilt from saved JSON; a missing "incident" field leaves incidentId at -1.
         */
        constructor(jsonParser: JsonParser2) : super() {
            fromJson(jsonParser)
        }


        override fun fromJson(jsonParser: JsonParser2): LocationGuardDescriptor {
            super.fromJson(jsonParser)
            incidentId = jsonParser.getLong("incident", -1L)
            return this
        }

        /**
         * A JSONException gives an empty object, which drops the parent's fields from what gets
         * saved.
         */
        override fun toJson(): JSONObject {
            try {
                return super.toJson().put("incident", incidentId)
            } catch (e: JSONException) {
                return JSONObject()
            }
        }

        override fun toString(): String {
            return "Request(incident=" + incidentId + ", state=" + state + ")"
        }


    }

    companion object {
        /**
         * Shared across instances and not cleared by release; an entry is used and removed by
         * reportOnArrival.
         */
        private val reportTypes: ConcurrentHashMap<Long, ReportType> = ConcurrentHashMap()

        private var instance: AutoOnSceneEngine? = null
        /**
         * Statuses that arm a request in handleIncident.
         */
        private val activeStatusIds: MutableSet<Int> = HashSet(
            mutableListOf(
                110,
                111,
                115
            )
        )

        /**
         * User statuses that end handleIncident before a request is touched.
         */
        private val excludedStatusIds: MutableSet<Int> = HashSet(
            mutableListOf(
                20,
                200,
                201,
                210,
                250,
                251,
                252,
                253,
                300,
                301,
                310,
                311
            )
        )

        /**
         * Synchronized, so concurrent first calls create one engine; the context is used only on
         * the first call.
         */
        @JvmStatic
        @Synchronized
        fun getOrCreate(context: Context): AutoOnSceneEngine {
            if (instance == null) instance = AutoOnSceneEngine(context)
            return instance!!
        }


        /**
         * Clears the in-memory requests, but the saved JSON stays and a later getOrCreate reloads
         * it; it then unregisters both listeners and drops the instance.
         */
        @Synchronized
        fun release(autoOnSceneEngine: AutoOnSceneEngine) {
            if (instance != null) {
                autoOnSceneEngine.requests.clear()

                // Unregister IncidentChangeListener
                IncidentChangeRegistrar.unregister(autoOnSceneEngine.incidentListener)

                // Unregister the location listener
                LocationRequest2.removeListener(autoOnSceneEngine.locationListener)
            }
            instance = null
        }

        /**
         * Returns the live map, so entries that callers add here are seen by reportOnArrival.
         */
        fun getReportTypes(): ConcurrentHashMap<Long, ReportType> {
            return reportTypes
        }
    }
}
