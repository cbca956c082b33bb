/*
 * Picks a location source once setup conditions are met and then serves single fixes, last-known
 * fixes, multi-provider snapshots and interval updates delivered through a service PendingIntent.
 * The shared InitManager object tracks three prerequisites (location permission, valid org configs
 * and Google APIs) and holds queued callbacks until none is pending. When permission and configs
 * are both resolved, the strategy becomes ANY; once Google APIs report ready, the queued internal
 * callback builds the matching BaseLocationDriver, and externally queued work runs after it.
 * Request ids live in a companion set so clearPendingRequests can rebuild and cancel each
 * PendingIntent.
 */
package com.calvelia.nfresponder.apis.model.location.locationdrivers

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
import com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY
import com.google.android.gms.location.LocationRequest.PRIORITY_LOW_POWER
import com.google.android.gms.location.LocationRequest.PRIORITY_NO_POWER
import com.google.android.gms.location.LocationServices
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.google_api_client.GoogleApiClientManager
import com.calvelia.nfresponder.apis.model.location.locationdrivers.LocationDriver.InitManager.AllPrerequisitesForReady
import com.calvelia.nfresponder.apis.model.location.locationdrivers.LocationDriver.LocationSourceStrategy.ANY
import com.calvelia.nfresponder.apis.model.location.locationdrivers.LocationDriver.LocationSourceStrategy.NONE
import com.calvelia.nfresponder.apis.model.location.locationdrivers.LocationDriver.LocationSourceStrategy.ONLY_PURE_GPS
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager.Permission
import com.calvelia.nfresponder.apis.utils.threading.Stopwatch
import concurrent.drain
import logging.Logger
import app.location3.SolutionRemedy
import app.time2.TimeUtil
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class LocationDriver(context: Context) {

    /**
     * Last request built by requestLocationUpdates; kept so the driver call reads the same object.
     */
    private var locationRequest: LocationRequest? = null
    /**
     * Latest Google API connection outcome; null until the client reports, set to a success result
     * on connect and read by diagnoseConnection.
     */
    private var connectionResult: ConnectionResult? = null
    /**
     * Stays null until all prerequisites are met and after stop, so every use goes through a safe
     * call.
     */
    private var driver: BaseLocationDriver? = null
    private val connectionListener = ConnectionListener2()
    /**
     * Held weakly so a long-lived driver does not keep the passed context alive; the getter below
     * can return null.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    private val context
        get() = contextRef.get()

    /**
     * Filled in by diagnoseConnection and read by startResolution when a connection failure
     * arrives later.
     */
    private var activityRef: WeakReference<Activity?> = WeakReference(null)
    private val permissionListener by lazy { PermissionGrantListener() }
    /**
     * Starts as NONE, so every provider lookup returns nothing until onTimeToSetStrategy runs.
     */
    private var locationSourceStrategy by StrategyProperty(NONE)
    /**
     * Per-provider cache of fixes written by CachingLocationListener and read by fetchLocations;
     * both sides lock on this map.
     */
    private val lastLocations = HashMap<String, Location>()

    init {
        // InitManager is a single shared object, so each new instance marks all three
        // prerequisites pending again before registering its watch.
        InitManager.addAllPrerequisites()
        InitManager.watchPrerequisites(
            setOf(
                AllPrerequisitesForReady.PERMISSION,
                AllPrerequisitesForReady.ORG_CONFIGS
            ),
            ::onTimeToSetStrategy
        )

        GoogleApiClientManager
            .getOrCreate(context)
            .acquire()
            .addCallback(connectionListener)

        PermissionManager.getInstance().requestPermission(context, Permission.LOCATION, permissionListener)

        // Queued as internal so the driver exists before any callback passed to whenReady runs.
        InitManager.enqueueCallback(true) {
            driver = createDriver(context, locationSourceStrategy)
        }

        ConfigurationStore.instance
            .registrar
            .register("OrgConfigUpdatedEvent", ::markOrgConfigsIfValid)
        // Checks once right away in case configs were already valid before the listener was
        // registered.
        markOrgConfigsIfValid()
    }

    private fun createDriver(context: Context, sourceStrategy: LocationSourceStrategy): BaseLocationDriver? {
        return when (sourceStrategy) {
            ANY -> FusedLocationDriver(context)
            NONE -> null
            ONLY_PURE_GPS -> LegacyLocationDriver(context)
        }
    }

    /**
     * Runs only after both PERMISSION and ORG_CONFIGS are resolved; GOOGLE_APIS is resolved
     * afterwards, which is what lets the queued driver creation run.
     */
    private fun onTimeToSetStrategy() {
        locationSourceStrategy = ANY
        GoogleApiClientManager.whenReady {
            InitManager.resolvePrerequisite(AllPrerequisitesForReady.GOOGLE_APIS)
        }
    }

    /**
     * Returns true only when the result offers a resolution, an activity is still held, and
     * starting the resolution does not throw.
     */
    private fun startResolution(connectionResult: ConnectionResult?): Boolean {
        if (connectionResult?.hasResolution() == true) {
            val activity = activityRef.get() ?: return false
            return try {
                connectionResult.startResolutionForResult(activity, 61893)
                true
            } catch (e: IntentSender.SendIntentException) {
                false
            }
        }
        return false
    }

    fun hasFinePermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns the best last-known fix among the strategy's providers at or after
     * eliminateAnythingBefore (null means no lower bound), or null without fine permission,
     * context or a strategy.
     */
    fun getRecentLocation(eliminateAnythingBefore: Long?): Location? {
        context?.let {
            if (ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null
            }

            val locationManager = it.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val providers = when (locationSourceStrategy) {
                ANY -> locationManager.allProviders
                ONLY_PURE_GPS -> listOf(LocationManager.GPS_PROVIDER)
                NONE -> return null
            }
            return providers
                .asSequence()
                .mapNotNull { provider -> locationManager.getLastKnownLocation(provider) }
                .filter { location ->
                    location.time >= (eliminateAnythingBefore ?: 0L)
                }
                .fold(null) { baseLocation: Location?, newLocation: Location ->
                    if (isBetterLocation(baseLocation, newLocation, true)) {
                        newLocation
                    } else {
                        baseLocation
                    }
                }
        }
        return null
    }

    /**
     * Returns null until InitManager reports ready or while the strategy is NONE; a missing
     * permission is caught and also gives null.
     */
    fun getLastGpsLocation(): Location? {
        return context?.let {
            if (!InitManager.isReady()) {
                null
            } else {
                if (locationSourceStrategy == NONE) {
                    null
                } else {
                    try {
                        (it.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation("gps")
                    } catch (e: SecurityException) {
                        null
                    }
                }
            }
        }
    }

    /**
     * onDone gets null when the driver call throws; if driver is still null nothing is called
     * back.
     */
    fun requestSingleLocation(onDone: (Location?) -> Unit) {
        try {
            driver?.requestLastLocation {
                invokeSafely(onDone, it)
            }
        } catch (e: SecurityException) {
            // Doesn't have permissions
            invokeSafely(onDone, null)
        } catch (e: Exception) {
            invokeSafely(onDone, null)
        }
    }

    /**
     * The work is queued until every prerequisite is met; reusing a requestId replaces the earlier
     * request because the same PendingIntent is rebuilt and its updates removed first.
     */
    fun requestLocationUpdates(
        context: Context,
        minInterval: Long,
        requestedInterval: Long,
        priorityLevel: Priority,
        minDisplacement: Int,
        requestId: Int
    ): LocationDriver {
        InitManager.enqueueCallback(true) {
            // Records the id in pendingRequestIds so clearPendingRequests can later cancel this
            // request.
            val pendingIntent = registerRequestIntent(context, requestId)
            driver?.removeUpdates(pendingIntent)
            // Interval and fastest interval are passed straight through; the displacement is the
            // minimum movement before an update, as a float.
            this@LocationDriver.locationRequest = LocationRequest()
                .setInterval(requestedInterval)
                .setFastestInterval(minInterval)
                .setPriority(priorityLevel.locationRequestLevel)
                .setSmallestDisplacement(minDisplacement.toFloat())
            try {
                driver?.requestUpdates(locationRequest, pendingIntent)
            } catch (e: SecurityException) {
                // retry once the prerequisites are fulfilled again
                InitManager.enqueueCallback(true) @Suppress("Recursion") {
                    requestLocationUpdates(
                        context,
                        minInterval,
                        requestedInterval,
                        priorityLevel,
                        minDisplacement,
                        requestId
                    )
                }
            } catch (e: Exception) {
            }
        }
        return this
    }

    private fun startResolutionSafely(result: ConnectionResult, activity: Activity): Boolean {
        return try {
            result.startResolutionForResult(activity, 61893)
            true
        } catch (e: IntentSender.SendIntentException) {
            false
        }
    }

    /**
     * Pending requests are cleared while driver is still set, since clearPendingRequests removes
     * updates through it; the client release pairs with the acquire done at construction.
     */
    fun stop(context: Context) {
        InitManager.clearAll()
        clearPendingRequests(context)
        PermissionManager.getInstance().unregisterCallback(permissionListener)
        driver = null
        GoogleApiClientManager.getOrCreate(context).release()
    }

    /**
     * Does nothing without a context or while the Google API client is not connected; otherwise
     * takes ids out of the shared set one at a time until it is empty.
     */
    fun clearPendingRequests(context: Context?): LocationDriver {
        if (context == null) {
            return this
        }
        if (!GoogleApiClientManager.isConnected()) {
            return this
        }
        while (true) {
            val locationId = pendingRequestIds.pollFirst() ?: return this
            try {
                // Rebuilding with the same id and intent yields a PendingIntent matching the
                // registered one, which is what removal needs.
                val pendingIntent = buildServiceIntent(context, locationId)

                driver?.removeUpdates(pendingIntent)

                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                locationManager.allProviders.forEach {
                    try {
                        locationManager.removeUpdates(pendingIntent)
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Runs callback at once if nothing is pending, otherwise after prerequisites resolve and after
     * internal callbacks.
     */
    fun whenReady(callback: () -> Unit): LocationDriver {
        InitManager.enqueueCallback(false, callback)
        return this
    }

    /**
     * Gathers at most one fix per provider, waiting up to timeout milliseconds, and returns
     * whatever has arrived by then.
     */
    fun fetchLocations(context: Context, timeout: Long): List<Location> {
        Stopwatch()
        val map = ConcurrentHashMap<String, Location>()
        val locationManager: LocationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val recentLocations = synchronized(lastLocations) {
            lastLocations.entries.filter {
                // Cached fixes count as fresh when TimeUtil reports fewer than 20 elapsed units
                // since their timestamp.
                TimeUtil.elapsedSecondsSince(it.value.time) < 20
            }.let { entries -> entries.map { it.key to it.value } }
        }
        map.putAll(recentLocations)

        // Providers already covered by a fresh cached fix are not asked again.
        val alreadyUsedProviders = recentLocations
            .map { it.second.provider }
            .filterNotNull()

        val providers = when (locationSourceStrategy) {
            ANY -> locationManager.allProviders
            ONLY_PURE_GPS -> listOf(LocationManager.GPS_PROVIDER)
            NONE -> emptyList()
        }
        val enabledProviders = providers.filter {
            val enabled = locationManager.run { isProviderEnabled(it) && allProviders.contains(it) }
            enabled && !alreadyUsedProviders.contains(it)
        }
        // One count per provider asked; with none to ask there is no latch and the method returns
        // the cached fixes at once.
        val latch = if (enabledProviders.isEmpty()) null else CountDownLatch(enabledProviders.size)
        enabledProviders.forEach { providerId ->
            try {
                locationManager.requestSingleUpdate(
                    providerId,
                    CachingLocationListener(map, providerId, this, latch),
                    Looper.getMainLooper()
                )
            } catch (e: SecurityException) {
                // A provider refused for lack of permission will never call back, so its count is
                // released here.
                latch?.countDown()
            }
        }
        if (latch != null) {
            try {
                latch.await(timeout, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
            }
        }

        // Holds the fresh cached fixes plus any fix that arrived before the wait ended.
        return map.values.toList()
    }

    /**
     * Returns null when the last connection result is a success; otherwise a remedy whose action
     * starts the resolution if one exists and an activity was given, or a fixed text whose action
     * returns false.
     */
    fun diagnoseConnection(activityForResolution: Activity?): SolutionRemedy? {
        // Remembered so a later onConnectionFailed can start a resolution against this activity.
        activityRef = WeakReference(activityForResolution)
        val localConnectionResult: ConnectionResult? = connectionResult
        if (localConnectionResult?.isSuccess == true) {
            return null
        }

        val remedy = if (localConnectionResult != null && localConnectionResult.hasResolution() && activityForResolution != null) {
            try {
                Remedy(
                    "Suggested resolution"
                ) { startResolutionSafely(localConnectionResult, activityForResolution) }
            } catch (e: IntentSender.SendIntentException) {
                Remedy("Exception $e while trying to fix location") { false }
            }
        } else {
            Remedy("The issue cannot be diagnosed.") { false }
        }
        return SolutionRemedy(remedy.text, remedy.solutionLambda)
    }

    /**
     * Text paired with an action that returns whether a fix was started.
     */
    private data class Remedy(val text: String, val solutionLambda: () -> Boolean)

    /**
     * Uses only the platform GPS provider; chosen for the ONLY_PURE_GPS strategy.
     */
    private class LegacyLocationDriver(context: Context) : BaseLocationDriver() {

        private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        /**
         * Fires one fresh GPS request on the main looper; without permission it logs and onDone is
         * never called.
         */
        override fun requestLastLocation(onDone: (Location?) -> Unit) {
            try {
                locationManager?.requestSingleUpdate(
                    LocationManager.GPS_PROVIDER,
                    SingleUpdateListener(onDone),
                    Looper.getMainLooper(),
                )
            } catch (e: SecurityException) {
                Logger.warn("Requested last location but there was no permission for that")
            }
        }

        override fun removeUpdates(pendingIntent: PendingIntent) {
            locationManager?.removeUpdates(pendingIntent)
        }

        /**
         * Third argument to requestLocationUpdates is the minimum distance in meters, chosen from
         * the request priority; NO_POWER or a null request registers nothing.
         */
        override fun requestUpdates(request: LocationRequest?, pendingIntent: PendingIntent) {
            val interval = when(request?.priority) {
                LocationRequest.PRIORITY_HIGH_ACCURACY -> 10f
                LocationRequest.PRIORITY_LOW_POWER -> 1000f
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY -> 100f
                else -> return
            }
            try {
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    request!!.fastestInterval,
                    interval,
                    pendingIntent,
                )
            } catch (e: SecurityException) {
            }
        }

        private class SingleUpdateListener(private val onDone: (Location?) -> Unit) : LocationListener {
            override fun onLocationChanged(location: Location) {
                onDone(location)
            }

            override fun onProviderDisabled(provider: String) = Unit

            override fun onProviderEnabled(provider: String) = Unit

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
    }

    /**
     * Backed by the fused location provider client; chosen for the ANY strategy.
     */
    private class FusedLocationDriver(context: Context) : BaseLocationDriver() {

        private val fusedClient = LocationServices.getFusedLocationProviderClient(context)
        private val contextRef = WeakReference(context)

        private fun Context?.hasDangerousPermissions(): Boolean {
            return this != null && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Without fine permission it returns early and onDone is never called.
         */
        override fun requestLastLocation(onDone: (Location?) -> Unit) {
            if (!contextRef.get().hasDangerousPermissions()) {
                return
            }
            try {
                fusedClient
                    ?.lastLocation
                    ?.apply {
                        // A task that has already completed is handled at once, so onDone runs on
                        // the caller's thread; otherwise it runs from the completion listener.
                        if (isComplete) {
                            val location = if (isSuccessful) result else null
                            Log.v(TAG, "Location task complete with fused location $location")
                            onDone(location)
                        } else {
                            addOnCompleteListener {
                                val location = if (it.isSuccessful) it.result else null
                                Log.v(
                                    TAG,
                                    "Location task complete async with fused location $location"
                                )
                                onDone(location)
                            }?.addOnFailureListener {
                                Log.e(
                                    TAG,
                                    "Error: requestLocation(addOnFailureListener): fusedClient?.lastLocation: ${it.message}"
                                )
                            }
                        }
                    }
            } catch (e: Throwable) {
                Log.w(TAG, "Exception while requesting location $e")
                Log.e(
                    TAG,
                    "Error: requestLocation(Throwable): fusedClient?.lastLocation: ${e.message}"
                )
            }
        }

        override fun removeUpdates(pendingIntent: PendingIntent) {
            fusedClient.removeLocationUpdates(pendingIntent)
        }

        /**
         * Without fine permission, or with a null request, nothing is registered.
         */
        override fun requestUpdates(request: LocationRequest?, pendingIntent: PendingIntent) {
            if (!contextRef.get().hasDangerousPermissions()) {
                return
            }
            request?.let {
                fusedClient.requestLocationUpdates(it, pendingIntent)
            }
        }
    }

    /**
     * Connect clears pending request ids and records a success result, which makes
     * diagnoseConnection return null.
     */
    private inner class ConnectionListener2 : GoogleApiClientManager.ConnectionCallback {
        override fun onConnected(bundle: Bundle?) {
            clearPendingRequests(context)
            connectionResult = ConnectionResult(0, null)
        }

        override fun onConnectionSuspended(suspendedByReason: Int) = Unit

        /**
         * Keeps the failure for diagnoseConnection and tries a resolution against the activity
         * from its last call.
         */
        override fun onConnectionFailed(connectionResult: ConnectionResult) {
            this@LocationDriver.connectionResult = connectionResult
            startResolution(connectionResult)
        }
    }

    private class PermissionGrantListener : PermissionManager.PermissionCallback {
        override fun onDenied(permission: Permission) {
        }

        /**
         * Granting the location permission resolves PERMISSION; a denial leaves it pending, so
         * readiness never comes.
         */
        override fun onGranted(permission: Permission) {
            InitManager.resolvePrerequisite(AllPrerequisitesForReady.PERMISSION)
        }
    }

    /**
     * Shared readiness gate: prerequisites are removed as they resolve, watches fire on their own
     * subsets, and queued callbacks run once none is pending, internal before external.
     */
    internal object InitManager {
        private val internalCallbacks = ConcurrentLinkedQueue<() -> Unit>()
        private val externalCallbacks = ConcurrentLinkedQueue<() -> Unit>()
        private val pendingPrerequisites = mutableSetOf(
            AllPrerequisitesForReady.PERMISSION,
            AllPrerequisitesForReady.ORG_CONFIGS,
            AllPrerequisitesForReady.GOOGLE_APIS
        )
        /**
         * Each watch fires when its last pending member resolves; clearAll empties the list.
         */
        private val watches = ArrayList<PrerequisiteWatch>()

        enum class AllPrerequisitesForReady {
            PERMISSION,
            ORG_CONFIGS,
            GOOGLE_APIS
        }

        fun watchPrerequisites(
            prerequisites: Set<AllPrerequisitesForReady>,
            whenAllFulfilled: () -> Unit
        ) {
            watches.add(PrerequisiteWatch(prerequisites, whenAllFulfilled))
        }

        /**
         * Adding to a set leaves duplicates out, so calling this when some are still pending
         * simply restores the full set.
         */
        fun addAllPrerequisites() {
            pendingPrerequisites += listOf(
                AllPrerequisitesForReady.PERMISSION,
                AllPrerequisitesForReady.ORG_CONFIGS,
                AllPrerequisitesForReady.GOOGLE_APIS
            )
        }

        fun isReady() = pendingPrerequisites.isEmpty()

        /**
         * Drops queued callbacks and watches but leaves pendingPrerequisites as they are.
         */
        fun clearAll() {
            internalCallbacks.run {
                externalCallbacks.clear()
                clear()
            }
            watches.clear()
        }

        /**
         * A prerequisite that is not pending, such as one resolved twice, returns here without
         * touching watches or callbacks.
         */
        fun resolvePrerequisite(prerequisite: AllPrerequisitesForReady) {
            if (!pendingPrerequisites.remove(prerequisite)) {
                return
            }

            val message = mutableListOf("Init prerequisite $prerequisite resolved")
            // Example: a watch on PERMISSION and ORG_CONFIGS. Resolving ORG_CONFIGS while
            // PERMISSION is pending skips it because the intersection is non-empty; resolving
            // PERMISSION next finds both gone and calls it.
            watches.forEach { watch ->
                if (prerequisite in watch.setOfConstraints
                    && (watch.setOfConstraints intersect pendingPrerequisites).isEmpty()
                ) {
                    watch.whenAllFulfilled()
                }
            }
            if (pendingPrerequisites.isEmpty()) {
                message += "Invoking ${internalCallbacks.size} internal and ${externalCallbacks.size} external source(s)"
                // Invoke internal callbacks before any external ones
                internalCallbacks.drain { it() }

                externalCallbacks.drain { it() }
            }
        }

        /**
         * Queues the callback, then drains both queues right away if nothing is pending, so late
         * callers run immediately on their own thread.
         */
        fun enqueueCallback(isInternal: Boolean, callback: () -> Unit) {
            if (isInternal) {
                internalCallbacks.add(callback)
            } else {
                externalCallbacks.add(callback)
            }

            if (pendingPrerequisites.isEmpty()) {
                internalCallbacks.drain { it() }
                externalCallbacks.drain { it() }
            }
        }

        private data class PrerequisiteWatch(
            val setOfConstraints: Set<AllPrerequisitesForReady>,
            val whenAllFulfilled: () -> Unit
        )
    }

    /**
     * Listener for one provider in fetchLocations: keeps the newer fix in the shared map, copies
     * the map into the driver cache, and counts down the latch.
     */
    private class CachingLocationListener(
        private val map: ConcurrentHashMap<String, Location>,
        private val provider: String,
        private val driver: LocationDriver,
        private val latch: CountDownLatch?,
    ) : LocationListener {
        override fun onLocationChanged(location: Location) {
            // A missing entry compares against -1, so the first fix for a provider is always
            // stored.
            if (location.time > (map[provider]?.time ?: -1L)) {
                map[provider] = location
                synchronized(driver.lastLocations) {
                    driver.lastLocations.putAll(map)
                }
            }
            latch?.countDown()
        }

        // Release the latch so the wait does not block on a disabled provider
        override fun onProviderDisabled(provider: String) {
            latch?.countDown()
        }

        override fun onProviderEnabled(provider: String) = Unit

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    private class StrategyProperty(initialValue: LocationSourceStrategy) :
        ObservableProperty<LocationSourceStrategy>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: LocationSourceStrategy,
            newValue: LocationSourceStrategy
        ) {
        }
    }

    /**
     * Maps each level onto the matching LocationRequest priority constant.
     */
    enum class Priority(val locationRequestLevel: Int) {
        NO_POWER(PRIORITY_NO_POWER),
        LOW_POWER(PRIORITY_LOW_POWER),
        BALANCED(PRIORITY_BALANCED_POWER_ACCURACY),
        HIGH_ACCURACY(PRIORITY_HIGH_ACCURACY)
    }

    /**
     * NONE means no source, ANY lets every platform provider and the fused client be used,
     * ONLY_PURE_GPS limits both to GPS.
     */
    enum class LocationSourceStrategy {
        NONE, ANY, ONLY_PURE_GPS
    }

    private abstract class BaseLocationDriver {
        abstract fun requestLastLocation(onDone: (Location?) -> Unit)
        abstract fun removeUpdates(pendingIntent: PendingIntent)
        abstract fun requestUpdates(request: LocationRequest?, pendingIntent: PendingIntent)
    }

    companion object {
        private const val TAG = "LocationDriver"
        private const val LOCATION_IS_SYNTHETIC_KEY = "isNotSynthetic"
        /**
         * Companion-level, so request ids are shared across every LocationDriver instance; sorted,
         * and removed one by one with pollFirst.
         */
        private val pendingRequestIds = ConcurrentSkipListSet<Int>()

        /**
         * Exceptions thrown by the callback are swallowed so they do not escape into the location
         * request path.
         */
        private fun invokeSafely(callback: (Location?) -> Unit, location: Location?) {
            try {
                callback.invoke(location)
            } catch (e: Exception) {
            }
        }

        /**
         * Also the handler for OrgConfigUpdatedEvent; resolves ORG_CONFIGS only when the stored
         * org configs are valid.
         */
        private fun markOrgConfigsIfValid() {
            if (ConfigurationStore.instance.orgConfigs.isValid) {
                InitManager.resolvePrerequisite(AllPrerequisitesForReady.ORG_CONFIGS)
            }
        }

        private fun registerRequestIntent(context: Context, id: Int): PendingIntent {
            pendingRequestIds.add(id)
            return buildServiceIntent(context, id)
        }

        /**
         * The id is the PendingIntent request code, so each request id gets its own PendingIntent;
         * FLAG_MUTABLE lets location services attach the fix to the intent, and
         * FLAG_UPDATE_CURRENT refreshes an existing one in place.
         */
        private fun buildServiceIntent(context: Context, id: Int): PendingIntent {
            val intent = ShellService.serviceIntent(context).apply {
                action = "com.calvelia.nfresponder.apis.GPS_READOUT_ACTION"
            }
            val flags = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            return PendingIntent.getService(context, id, intent, flags)
        }

        /**
         * Decides whether candidate should replace location: a null location always loses, a null
         * candidate never wins, an older candidate loses unless allowRetrospectiveReport is set,
         * and otherwise accuracy gain is weighed against age.
         */
        fun isBetterLocation(
            location: Location?,
            candidate: Location?,
            allowRetrospectiveReport: Boolean = false
        ): Boolean {
            if (location == null) return true
            if (candidate == null) return false
            val age1 = TimeUtil.elapsedSecondsSince(candidate.time)
            val age2 = TimeUtil.elapsedSecondsSince(location.time)
            val accuracyImprovement = location.accuracy - candidate.accuracy
            val ageImprovement = age1 - age2
            val candidateIsOlder = ageImprovement > 0
            if (!allowRetrospectiveReport && candidateIsOlder) return false

            if (!isSynthetic(location) && isSynthetic(candidate)) return true

            // quantitative comparison score: each unit of age weighs as much as 10 of accuracy
            return accuracyImprovement > ageImprovement * 10
        }

        fun isSynthetic(location: Location?) = when (location) {
            null, is NFProvidedLocation -> location?.isReal == true
            else -> location.extras?.getBoolean(LOCATION_IS_SYNTHETIC_KEY, true) != false
        }

        fun markSynthetic(location: Location?, isRealLocation: Boolean) {
            location ?: return
            isSynthetic(location)

            val extraField = LOCATION_IS_SYNTHETIC_KEY
            val bundle = location.extras ?: Bundle().also {
                location.extras = it
            }
            // The flag is stored in the location's extras bundle, which is created and attached
            // first if the location has none.
            bundle.putBoolean(extraField, isRealLocation)
        }

        /**
         * Returns l2 when it scores better with older fixes allowed, else l1; a null l1 always
         * yields l2.
         */
        fun pickBetter(l1: Location?, l2: Location?) =
            if (isBetterLocation(l1, l2, true)) l2 else l1
    }
}
