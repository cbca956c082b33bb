/*
 * Wraps the shared location policy manager in a fluent request object for each caller. Each
 * instance copies the holder's manager at construction. If no manager exists yet, it queues an
 * action so that the holder's initialize binds it later. Setters change a LocationRequestFlags
 * instance that the fetch, send and update calls pass to the manager. Listener registration goes
 * through the shared promise, which initialize resolves.
 */
package app.location3

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData
import com.calvelia.nfresponder.apis.model.location.FixedLocation
import com.calvelia.nfresponder.apis.model.location.LocationPolicyManager
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.utils.threading.SimpleMainPromise
import app.date.DateUtils
import app.time2.TimeUtil
import java.lang.ref.WeakReference
import kotlin.math.max

class LocationRequest2 private constructor(context: Context) {
    companion object {
        @JvmStatic
        fun create(context: Context): LocationRequest2 = LocationRequest2(context)

        fun initialize(context: Context) {
            LocationPolicyHolder.getOrCreateInstance().initialize(context)
        }

        fun getSharedPromise(): SimpleMainPromise {
            return LocationPolicyHolder.getSharedPromise()
        }

        /**
         * True if either the GPS or the network provider is enabled.
         */
        fun isProviderEnabled(context: Context?): Boolean {
            val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

        fun reportLocation(context: Context, forceReport: Boolean) {
        }

        /**
         * Resets the holder. Existing LocationRequest2 objects keep their old, stopped manager,
         * while new ones bind to whatever is initialized next.
         */
        fun release(context: Context) {
            LocationPolicyHolder.reset(context)
        }

        /**
         * A null listener is ignored, nothing happens while no manager exists, and any exception
         * from removal is swallowed.
         */
        fun removeListener(listener: LocationListener2?) {
            if (listener == null) return

            try {
                LocationPolicyHolder.getOrCreateInstance().getManager()?.removeLocationListener(listener)
            } catch (e: Exception) {
                // ignore
            }
        }

        /**
         * Reads the holder's current manager, not any request's copy. Returns false for a null
         * context, for disabled providers, or when no manager exists.
         */
        fun isLocationUsable(context: Context?): Boolean {
            if (context == null) return false
            if (!isProviderEnabled(context)) return false

            val pm = LocationPolicyHolder.getOrCreateInstance().getManager()
            return pm?.isLocationEnabled(context) == true
        }
    }

    private val contextRef: WeakReference<Context>
    /**
     * Stays null until a manager is bound. Every call below uses ?., so while it is unbound they
     * return null, an empty list, default statistics or false, or do nothing.
     */
    private var manager: LocationPolicyManager? = LocationPolicyHolder.getOrCreateInstance().getManager()
    private val options = LocationRequestFlags(isIgnorePolicy = false, isSendMinorChanges = false)

    init {
        // Holds only the application context, and weakly. If it is cleared, isRefreshNeeded passes
        // null and gets false.
        contextRef = WeakReference(context.applicationContext)
        // SystemState is started here only when matchesRegistrar() returns false.
        if (!LifeCycleShell.matchesRegistrar()) {
            SystemState.getOrCreateInstance().start(context)
        }

        // Queue the binding until the manager is initialized
        if (manager == null) {
            val req = this
            // The lambda runs once inside LocationPolicyHolder.initialize and sets this request's
            // manager.
            LocationPolicyHolder.getOrCreateInstance().getPendingActions().add {
                    pm -> req.manager = pm
            }
        }
    }

    fun setAllowRetrospective(allowRetrospective: Boolean): LocationRequest2 {
        options.allowRetrospective = allowRetrospective
        return this
    }

    /**
     * Passes forceCurrentLocation and allowRetrospective from the flags; the default timeout of 0
     * is forwarded as is.
     */
    fun fetchLocation(timeoutMs: Long = 0): android.location.Location? {
        return manager?.getBestLocation(
            forceRealLocation = options.forceCurrentLocation,
            timeoutMilliseconds = timeoutMs,
            ignoreTimeThreshold = options.allowRetrospective
        )
    }


    fun getCurrentLocation(timeoutMs: Long): android.location.Location? {
        // Falls back to fetchLocation with its default 0 timeout when collection gives null or no
        // manager is bound.
        var location = manager?.collectAndReportLocation(timeoutMs)

        if (location == null) {
            location = fetchLocation()
        }

        return location
    }

    /**
     * @param activityForResolution: for UI resolution
     */
    fun getResolutionSolutions(activityForResolution: Activity): List<LocationRemedy> {
        // Empty when location is already usable, so no remedies are offered then.
        if (isLocationUsable(activityForResolution)) return emptyList()
        return manager?.getLocationRemedies(activityForResolution) ?: emptyList()
    }

    fun getFixedLocation(): FixedLocation? {
        return manager?.fixedLocation()
    }

    fun getPolicyItem(): LocationPolicyData.Item? {
        return manager?.currentPolicy()
    }

    fun getStateSnapshot(): LocationStatistics {
        return manager?.statistics() ?: LocationStatistics()
    }

    fun isReady(): Boolean {
        return manager?.isReady() == true
    }

    fun isRefreshNeeded(): Boolean {
        val context = contextRef.get()
        val userLocationDate = ConfigurationStore.getInstance().userDetails.lastLocationDateTime
        val userLocationLong =  DateUtils.parseIsoToMillis(userLocationDate)
        val loginLocationLong = getStateSnapshot().lastSuccessfulSendTime
        // Uses whichever is later, for example the values 1000 and 5000 give 5000.
        val latestTime = max(loginLocationLong, userLocationLong)

        val policy = getPolicyItem()
        // With rateSec 2000 this gives 1.1 × 2000 × 1000 = 2,200,000 ms, which is above the floor.
        val nextThresholdTime = if (policy != null) {
            (1.1 * policy.getRateSec() * 1000).toLong()
        } else {
            1800000L // 30 minutes
        }
        // Floor of 30 minutes, so rateSec 600 still allows 1800000 ms. True only when location is
        // usable and the latest time falls outside that window.
        return isLocationUsable(context) && (TimeUtil.elapsedSince(latestTime) >= max(nextThresholdTime, 1800000L))
    }

    fun addListener(listener: LocationListener2?): LocationRequest2 {
        if (listener == null) return this
        // Registration is handed to the shared promise, which initialize resolves after binding
        // the manager.
        getSharedPromise().runMain {
            manager?.addLocationListener(listener)
        }
        return this
    }

    @JvmOverloads
    fun withTimeout(timeoutMs: Long = 3000): LocationRequest2 {
        manager?.sendBestLocation(options, timeoutMs)
        return this
    }

    fun setLocationOverride(location: android.location.Location?): LocationRequest2 {
        manager?.useFixedLocation(location)
        return this
    }

    fun setForceCurrentLocation(forceCurrentLocation: Boolean): LocationRequest2 {
        options.forceCurrentLocation = forceCurrentLocation
        return this
    }

    fun setIgnorePolicy(ignorePolicy: Boolean): LocationRequest2 {
        options.ignorePolicy = ignorePolicy
        return this
    }

    fun setSendMinorChanges(sendMinorChanges: Boolean): LocationRequest2 {
        options.sendMinorChanges = sendMinorChanges
        return this
    }

    fun requestUpdate(): LocationRequest2 {
        // Requests an update with the current flags and a fixed false first argument.
        manager?.requestLocationUpdate(false, options)
        return this
    }
}
