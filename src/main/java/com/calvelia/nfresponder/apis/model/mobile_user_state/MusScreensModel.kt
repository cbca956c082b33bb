/*
 * Holds the state behind the mobile-user screens as one process-wide instance: duty mode, location
 * reporting mode, fixed location, scheduled returns and resolved addresses. Its init block
 * subscribes to network, communication, system-state and location callbacks and turns each into an
 * Event, which EventRegistrar fans out to the StateChangeListener objects registered for that
 * event. Setters write through SystemState preparedness levels, LocationRequest2 and
 * PreferenceStore, and scheduled returns are armed as AlarmManager wake-ups aimed at ShellService.
 * Address lookup tries a small cache first, then a single background Geocoder call, and results
 * are handed to OnResolvedLocationAvailable callbacks via the main thread. getInstance creates the
 * model and shutdown detaches its listeners and drops it.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Pair
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import com.calvelia.nfresponder.apis.features.common.scheduleAlarm
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.communication.ConnectivityStatus
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.CodeTableData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.location.locationdrivers.NFProvidedLocation
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.model.systemstate.StateChangeListener as SystemStateChangeListener
import com.calvelia.nfresponder.apis.model.systemstate.SystemStateRegistrar
import com.calvelia.nfresponder.apis.model.units.UnitsRepository
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.exceptions.CaughtException
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import com.calvelia.nfresponder.apis.utils.threading.VerboseStopwatch
import app.concurrency.ManagedScope
import app.date.DateUtils
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import app.json2.JsonBuilder
import kotlin.math.abs
import kotlin.math.max
import app.location3.LocationListener2
import app.location3.LocationRequest2
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.secure.storage.PreferenceStore
import requestcodes.RequestCodeGenerator
import util.TextUtils2
import app.time2.TimeUtil

/**
 * The constructor is private, so getInstance is the only way to build it, and it passes the
 * application context.
 */
class MusScreensModel private constructor(val context: Context) : KoinComponent {
    val unitRepo: UnitsRepository
    /**
     * A coroutine scope on a two-thread pool; shutdown closes it.
     */
    val cor = ManagedScope(ManagedScope.CoroutineFactory.createPooled(2, "MUS"))
    private val locationUpdateListener = LocationUpdateListener()
    private val eventRegistrar: EventRegistrar = EventRegistrar()
    private val networkConnectivityListener = ConnectivityListener()
    private val systemStateListener = SystemStateListener()
    /**
     * Almost every getter and action starts from this reference and returns a default (null,
     * false, 0, -1 or NONE) when it has been cleared.
     */
    private var contextRef: WeakReference<Context>
    /**
     * Set by setCurrentDutyState from its fromUser flag. onReturnToOnline passes its negation to
     * updateBackToOnline and then resets it, so a user-driven change mutes only the next
     * back-to-online notice.
     */
    private var muteReturnToOnlineNotification = false
    private val notificationsWrapper: NotificationsWrapper by inject()
    /**
     * Its write lock serializes concurrent builds of mobilityDescriptors.
     */
    private var dataLock = ReentrantReadWriteLock()
    private val resolvedLocationRegistrar = ResolvedLocationRegistrar()
    /**
     * Work statuses that count as taking part in an incident. isInIncidents checks the current
     * status against them, which gates going offline and setting a fixed location.
     */
    private val statesThatMeanInIncident by lazy { arrayOf(SystemState.WorkStatus.ON_SCENE, SystemState.WorkStatus.EN_ROUTE) }
    enum class DutyType {
        ON_CALL,
        ON_DUTY,
        OFFLINE
    }

    // Resolved from the preparedness level on first read
    var currentDutyState: DutyType? = null
        get() = field ?: resolveDutyType().also { field = it }

    /**
     * Each policy getter builds a LocationRequest2 from the context and reads its current policy
     * item, so values reflect the policy at call time. They yield null or a default when there is
     * no context or no policy item.
     */
    val policyName:String?
    get() = contextRef.get()?.let { LocationRequest2.create(it).getPolicyItem()?.getPolicyName() }
    val policyColorCode:String?
    get() = contextRef.get()?.let{ LocationRequest2.create(it).getPolicyItem()?.getPolicyColorCode()}

    /**
     * Rebuilt on every read from the mobility code table, with one descriptor per item in table
     * order. Any exception while reading yields an empty list instead of propagating.
     */
    val mobilityDescriptors: List<MobilityDescriptor>
        get() {
        // The lock is released after the try/catch. Every Exception is turned into an empty list,
        // so control reaches the unlock in those cases.
        dataLock.writeLock().lock()
        val list = try {
            val allItems = ConfigurationStore.getInstance().mobilityCtd.all
            ArrayList<MobilityDescriptor>(allItems.count()).apply {
                allItems.forEach {
                    add(MobilityDescriptor(it))
                }
            }
        }
        catch(ex: Exception) {
            emptyList<MobilityDescriptor>()
        }
        dataLock.writeLock().unlock()
        return list
    }

    /**
     * Read straight from the stored user details, so it changes once updateMobility stores a new
     * user record.
     */
    val currentMobilityId:Long get() = ConfigurationStore.getInstance().userDetails.mobilityId

    /**
     * Wraps one code-table item, and the getters read through to that item each time. The item is
     * internal so that updateMobility can send its codeId.
     */
    inner class MobilityDescriptor internal constructor(internal var item: CodeTableData.Item) {
        val description:String get() = item.description
        val iconUrl:String get() = item.iconUrl
        val mobilityId:Long get() = item.codeId.toLong()
    }
    /**
     * NONE when offline, when there is no policy item, or when the context is gone; otherwise the
     * policy's accuracy type. Offline is checked first, so an existing policy is ignored while
     * offline.
     */
    val gpsAccuracy: LocationPolicyData.AccuracyType
    get() = contextRef.get()?.let {
        val item = LocationRequest2.create(it).getPolicyItem()
        when {
            SystemState.currentPreparedness == SystemState.PreparednessLevel.OFFLINE -> LocationPolicyData.AccuracyType.NONE // The demands of accuracy are relevant when the phone is online
            item == null   -> LocationPolicyData.AccuracyType.NONE // A default value for when there is no policy
            else        -> item.getAccuracyType()             // Follow the policy
        }
    }?:LocationPolicyData.AccuracyType.NONE

    val hasPolicy:Boolean
    get() = contextRef.get()?.let{LocationRequest2.create(it).getPolicyItem()?.hasPolicy()}?:false

    val hasBTSpecific:Boolean
        get() = contextRef.get()?.let{LocationRequest2.create(it).getPolicyItem()?.hasBTSpecific()}?:false

    val bluetoothDistanceMeters:Float?
    get() = contextRef.get()?.let{LocationRequest2.create(it).getPolicyItem()?.getBluetoothDistanceMeters()}

    val bluetoothDurationInMinutes:Int?
    get() = contextRef.get()?.let{LocationRequest2.create(it).getPolicyItem()?.getBluetoothDurationInMinutes()}

    val bluetoothDetentionDays:Int?
    get() = contextRef.get()?.let{LocationRequest2.create(it).getPolicyItem()?.getBluetoothDetentionDays()}

    val gpsRetentionDays:String?
    get() = contextRef.get()?.let{LocationRequest2.create(it).getPolicyItem()?.getLocationRetentionDays()?.toString()}

    /**
     * Returns 0.0 when the context is gone, but Double.MIN_VALUE (the smallest positive double,
     * not a negative one) when there is no policy item.
     */
    val gpsUpdateFrequency:Double
        get() {
            val context = contextRef.get() ?: return 0.0
            return LocationRequest2.create(context).getPolicyItem()?.getRateSec() ?: Double.MIN_VALUE
        }

    /**
     * EventRegistrar uses each constant's name as its registration key, so a listener receives
     * only the events it registered for.
     */
    enum class Event {
        DUTY_MODE_CHANGE,
        GPS_STATE_CHANGE,
        NETWORK_IS_DOWN,
        NETWORK_IS_UP,
        MOBILITY_CHANGED,
        SCHEDULED_RETURN_FROM_SOMETHING
    }

    /**
     * The stored epoch millis of the scheduled return from a fixed location, or -1 when none is
     * stored. scheduleReturnFromSomething writes or removes this key.
     */
    val returnFromFixedTime:Long get() = PreferenceStore.getLong(contextRef.get(), RETURN_TO_ACTIVE_LOCATION_TIME, -1)


    /**
     * Clears the fixed location and the scheduled return to online,
     * then updates the notifications accordingly.
     */
    private fun onReturnToOnline() {
        // Both conditions are captured before anything is cleared, because
        // setReturnFromOfflineTime(-1) removes the stored time that this test reads.
        val updatePreparedness = getReturnFromOfflineTime() > 0
        val fixedLoc = getFixedLocation()
        val clearFixed = fixedLoc != null

        if (clearFixed) {
            // byUser is false, so the report type is not forced to ACTIVE here; this path runs
            // once the level is already ONLINE.
            clearFixedLocation(false)
        }
        if (updatePreparedness) {
            setReturnFromOfflineTime(-1)
        }

        // Notifications are updated on the main thread. The mute flag is read and reset there, so
        // one muted return silences only one back-to-online notice.
        JobManager.runMain {
            if (clearFixed) {
                notificationsWrapper.showActiveLocation()
            }
            if(updatePreparedness) {
                notificationsWrapper.updateBackToOnline(!muteReturnToOnlineNotification)
                muteReturnToOnlineNotification = false
            }
        }
    }

    private fun publishAddress(address: Address) {
        // Delivery goes through JobManager.postMain rather than calling the callbacks directly on
        // the caller's thread, which may be the geocoding job.
        JobManager.postMain {resolvedLocationRegistrar.call(address)}
    }


    /**
     * The last address stored by resolveLastLocation; null makes the next call resolve again. Both
     * setFixedLocation and clearFixedLocation reset it.
     */
    private var lastResolvedLocation: Address? = null


    /**
     * Listeners are attached first. refreshScheduledEvents then re-arms alarms for return times
     * saved in preferences that still lie ahead and removes those already past.
     */
    init {
        unitRepo = UnitsRepository(context)
        contextRef = WeakReference(context.applicationContext)
        // One ConnectivityListener serves both sources. CommunicationMonitor calls networkUp and
        // networkDown, while NetworkConnectivityManager calls onNetworkConnectivityChange.
        CommunicationMonitor.registerStatusListener(networkConnectivityListener)
        NetworkConnectivityManager.getInstance(context).addListener(networkConnectivityListener)

        val registry = CallbackRegistry.getInstance()
        // Subscribed under the StateChangeEvent key; shutdown unregisters the same listener from
        // the same key.
        registry.getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java).register("StateChangeEvent", systemStateListener)

        // Forward location reports as GPS state changes
        LocationRequest2.create(context).addListener(locationUpdateListener)

        refreshScheduledEvents()
    }

    private fun resetResolvedLocation() {
        lastResolvedLocation = null
    }

    private fun isInIncidents():Boolean {
        return statesThatMeanInIncident.contains(SystemState.currentWorkStatus)
    }

    /**
     * Keeps the duty state in sync with system state changes
     */
    private inner class SystemStateListener: SystemStateChangeListener {
        /**
         * The duty state is recomputed before dispatch on every event, so a chosen ON_DUTY becomes
         * ON_CALL, since resolveDutyType maps both ONLINE and STATIC to ON_CALL. StateChangeEvent
         * reports success and, on ONLINE, clears the fixed location and the scheduled return.
         * StateApplyFails reports failure. Other names only refresh the duty state.
         */
        override fun onStateChanged(source: Any, eventName: String, workStatus: SystemState.WorkStatus, preparednessLevel: SystemState.PreparednessLevel) {
            currentDutyState = resolveDutyType()
            if(TextUtils2.isEqual(eventName, "StateChangeEvent")) {
                eventRegistrar.call(Event.DUTY_MODE_CHANGE, true)
                if (preparednessLevel == SystemState.PreparednessLevel.ONLINE) {
                    onReturnToOnline()
                }
            }
            else if(TextUtils2.isEqual(eventName, "StateApplyFails")) {
                eventRegistrar.call(Event.DUTY_MODE_CHANGE, false)
            }
        }
    }

    private inner class LocationUpdateListener:LocationListener2{
        override fun onLocationReported(location: Location) {
            // Every location report is raised as a GPS_STATE_CHANGE with success.
            eventRegistrar.call(Event.GPS_STATE_CHANGE, true)
        }
        // A readout is not a change of what the location screens show (the last report): raised as
        // GPS_STATE_CHANGE, it made their refresh, which reads and reports the position again, raise
        // the next readout without end.
        override fun onLocation(location: Location){
        }
    }

    private inner class ConnectivityListener : NetworkConnectivityManager.NetworkListener, CommunicationMonitor.StatusListener {
        override fun onNetworkConnectivityChange(status: ConnectivityStatus) {
            // The status argument is ignored; UP or DOWN is decided by networkIsHealthy at the
            // time of the call.
            eventRegistrar.call(if(networkIsHealthy()) Event.NETWORK_IS_UP else Event.NETWORK_IS_DOWN, true)
        }

        override fun networkUp() {
            eventRegistrar.call(Event.NETWORK_IS_UP, true)
        }

        override fun networkDown() {
            eventRegistrar.call(Event.NETWORK_IS_DOWN, true)
        }

    }



    /**
     * Listeners are kept under string keys. call looks up the callees by the event's name and
     * invokes each one on the calling thread.
     */
    private class EventRegistrar: WeakRegister<StateChangeListener>() {
        fun call(event:Event, resultSuccessful: Boolean) {
            getCallees(event.name).forEach {
                it.onStateChange(event, resultSuccessful)
            }
        }
    }

    fun networkIsHealthy() : Boolean {
        // False when the context has been cleared.
        return contextRef.get()?.let{ NetworkConnectivityManager.getInstance(it).hasAvailableNetwork() } ?: false
    }

    /**
     * Derives the report mode from the current preparedness level. When there is no usable current
     * location, a passive user gets STATIC, and an ONLINE user whose location is not usable gets
     * NONE. Otherwise passive users get STATIC, and the STATIC, ONLINE and OFFLINE levels map to
     * STATIC, ACTIVE and NONE. Example: a non-passive ONLINE user with no location and location
     * unusable gets NONE rather than ACTIVE.
     */
    fun getLocationReportType(): LocationReportType? {
        val packedDutyMode:SystemState.PreparednessLevel = SystemState.currentPreparedness
        // Returns NONE, not null, when the context is gone.
        val context = contextRef.get()?:return LocationReportType.NONE
        val request = LocationRequest2.create(context)
        val passive = PermissionProfileResolver().isPassive

        // A location counts as missing only when no refresh is pending and getCurrentLocation(0)
        // returns null. While a refresh is pending, both early exits are skipped.
        val noCurrentLocation = !request.isRefreshNeeded() && (request.getCurrentLocation(0) == null)
        if(noCurrentLocation && passive) // Passive users always get static mode
            return LocationReportType.STATIC
        if(noCurrentLocation && packedDutyMode == SystemState.PreparednessLevel.ONLINE && !checkLocation(context)) // The user is not allowed to be in active mode if there is no location enabled
            return LocationReportType.NONE

        return when {
            passive                                                         -> LocationReportType.STATIC //passive users never get active mode
            packedDutyMode == SystemState.PreparednessLevel.STATIC                -> LocationReportType.STATIC
            packedDutyMode == SystemState.PreparednessLevel.ONLINE  -> LocationReportType.ACTIVE
            packedDutyMode == SystemState.PreparednessLevel.OFFLINE -> LocationReportType.NONE
            else                                                            -> null
        }
    }

    fun getFixedLocation():Location? = contextRef.get()?.let{LocationRequest2.create(it).getFixedLocation()}

    fun getReturnFromOfflineTime(): Long {
        // Returns -1 when nothing is stored, and onReturnToOnline reads any value not above 0 as
        // no scheduled return.
        return PreferenceStore.getLong(contextRef.get(), RETURN_TO_ONLINE_TIME, -1)
    }

    fun setReturnFromFixedTime(value: Long) {
        // Passing -1 or any past time cancels the alarm and removes the stored time, while a
        // future time arms it. The request code comes from a fixed tag, so each call replaces the
        // previous fixed-location alarm.
        scheduleReturnFromSomething(value, RequestCodeGenerator.requestCodeFor("FM"), RETURN_TO_ACTIVE_LOCATION_TIME, SET_TO_ACTIVE_LOCATION)
    }

    fun canNavigateToDutyTab(toDutyState: DutyType): Boolean {
        // Only OFFLINE is restricted. It is refused while the work status is ON_SCENE or EN_ROUTE
        // unless the profile allows going offline during incidents. ON_CALL and ON_DUTY are always
        // allowed.
        return PermissionProfileResolver.isAllowedToGoOfflineWhenInIncidents() || (toDutyState != DutyType.OFFLINE || !isInIncidents())
    }


    fun setReturnFromOfflineTime(returnToOfflineTime: Long) {
        // Uses the same scheduling as setReturnFromFixedTime, but with its own request code,
        // preference key and SET_TO_ONLINE reason, so the two alarms are independent.
        scheduleReturnFromSomething(returnToOfflineTime, RequestCodeGenerator.requestCodeFor("OL"), RETURN_TO_ONLINE_TIME, SET_TO_ONLINE)
    }

    /**
     * Any alarm matching the PendingIntent is cancelled first. Then either a new alarm is armed
     * and whatTime is saved under savedReturnTimeKey, or, for a time not after now, the saved key
     * is removed. Both paths raise SCHEDULED_RETURN_FROM_SOMETHING with success. Nothing happens
     * if the context or the alarm service is unavailable.
     */
    private fun scheduleReturnFromSomething(whatTime: Long, requestId:Int, savedReturnTimeKey:String, reason:String) {
        val manager: AlarmManager = (contextRef.get()?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager) ?: return

        val wakeupEvent = pendingIntentForWakeupAction(whatTime, requestId, reason)
        // Example: -1, or a time equal to now, takes the removal branch; now plus 60000 arms an
        // alarm one minute ahead.
        if (whatTime > TimeUtil.systemNowMillis()) {
            // A valid time is in the future. Set the scheduled event
            manager.cancel(wakeupEvent)

            scheduleAlarm(context, wakeupEvent, whatTime)
            PreferenceStore.putLong(contextRef.get(), savedReturnTimeKey, whatTime)
            eventRegistrar.call(Event.SCHEDULED_RETURN_FROM_SOMETHING, true)
        }
        else {
            // The stored time is not valid, remove the alarm
            manager.cancel(wakeupEvent)
            PreferenceStore.removeKey(contextRef.get(), savedReturnTimeKey)
            eventRegistrar.call(Event.SCHEDULED_RETURN_FROM_SOMETHING, true)
        }
    }

    /**
     * The intent targets ShellService's wake-up action and carries the deadline, the reason and
     * the MusWakingHandle class name. PendingIntent matching ignores extras, so the cancel in
     * scheduleReturnFromSomething finds an earlier alarm whatever its deadline.
     * FLAG_UPDATE_CURRENT refreshes the extras.
     */
    private fun pendingIntentForWakeupAction(whatTime: Long, requestId: Int, reason:String): PendingIntent {
        val wakeupIntent = ShellService.createIntent(context)
                .setAction(ShellService.wakeUpAction)
                .putExtra(WAKE_UP_DEADLINE_EXTRA, whatTime)
                .putExtra(REASON_ID_EXTRA, reason)
                .putExtra("WakeyClassExtra", MusWakingHandle::class.java.name)
        return PendingIntent.getService(contextRef.get(), requestId, wakeupIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Builds a Location from the coordinates stored in user details, with the provider name
     * UserDetails. Its time is the stored last-location time, parsed from ISO text into millis.
     */
    fun getLocationFromUserDetails(): Location {
        val userDetailsLocation = ConfigurationStore.getInstance().userDetails

        val newLoc = Location("UserDetails")
        newLoc.longitude = userDetailsLocation.locationLongitude
        newLoc.latitude = userDetailsLocation.locationLatitude

        val lastLocationTime = DateUtils.parseIsoToMillis(userDetailsLocation.lastLocationDateTime)
        newLoc.time = lastLocationTime

        return newLoc
    }

    fun getStaticLocations(): ArrayList<Address> {
        val staticLocation = ArrayList<Address>()
        val staticLocations = ConfigurationStore.getInstance().userDetails.mobileUsersAddresses
        for (item in staticLocations) {
            val loc = Address(Locale.getDefault())
            loc.setAddressLine(0, item.addressTitle)
            loc.setAddressLine(1, item.street)

            loc.latitude = item.latitude
            loc.longitude = item.longitude
            staticLocation.add(loc)

            // The provider name uses the list size after the add, e.g. StaticLocation_1 for the
            // first item. Accuracy 1 and the current time are set on it.
            val newLoc = NFProvidedLocation("StaticLocation_${staticLocation.size}").withReal(false)
            newLoc.latitude = item.latitude
            newLoc.longitude = item.longitude
            newLoc.accuracy = 1f
            newLoc.time = TimeUtil.systemNowMillis()
            cacheAddress(newLoc, loc)
        }
        return staticLocation
    }

    /**
     * A linear scan by distance. When several entries lie within 20 meters, the one added last is
     * returned.
     */
    @Synchronized private fun findAddressInCache(location: Location): Address? {
        var found: Address? = null
        for (item in addrCache) {
            val dist = abs(item.first.distanceTo(location))
            if (dist < THRESHOLD_OF_STATIC_LOCATION_CACHE_AFFILIATION) {
                found = item.second // the last match wins
            }
        }
        return found
    }

    @Synchronized private fun cacheAddress(location: Location, address: Address) {
        // Adds an entry only when no cached entry lies within 20 meters. It then drops entries
        // from the head, oldest first, until at most 20 remain. The same constant bounds both the
        // distance in meters and the entry count.
        if(findAddressInCache(location) == null) {
            addrCache.add(Pair(location, address))
            while(addrCache.size > THRESHOLD_OF_STATIC_LOCATION_CACHE_AFFILIATION) {
                addrCache.poll()
            }
        }
    }

    /**
     * Returns a cached address at once when one lies within 20 meters, and the callback is not
     * called. Otherwise, if no lookup is running, it returns an Address holding only the
     * coordinates and starts one background Geocoder lookup. That lookup later calls back with the
     * first result, which is also cached, or with the coordinate-only address. If a lookup is
     * already running, it returns null and never calls back.
     */
    @Synchronized fun resolveLocation(location: Location, callback: (Address)->Unit): Address? {
        var address: Address? = findAddressInCache(location)
        // compareAndSet lets only one geocoding job run at a time across all callers; the finally
        // block resets the flag.
        if (address == null && resolvingLocation.compareAndSet(false, true)) {
            address = Address(Locale.getDefault())
            address.longitude = location.longitude
            address.latitude = location.latitude
            val fallback: Address = address
            JobManager.submit {
                try {
                    val addresses = contextRef.get()?.let {
                        Geocoder(it, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
                    }
                    if (addresses==null || addresses.isEmpty()) {
                        callback(fallback)
                    }
                    else {
                        val first = addresses[0]
                        cacheAddress(location, first)
                        callback(first)
                    }
                }
                catch (ex: IOException) {
                    // On IOException the callback is not invoked, so the caller keeps only the
                    // coordinate-only address returned earlier.
                    ex.printStackTrace()
                }
                finally {
                    resolvingLocation.set(false)
                }
            }
        }
        return address
    }

    /**
     * Drops the stored resolved address, cancels the fixed-location return alarm and forces a
     * fresh GPS fetch. Only a clear made by the user also switches reporting to ACTIVE, which sets
     * preparedness to ONLINE.
     */
    fun clearFixedLocation(byUser: Boolean) {
        resetResolvedLocation()
        setReturnFromFixedTime(-1)

        // Get a new GPS position now.
        contextRef.get()?.let { c->
            val l = LocationRequest2.create(c)
            // setLocationOverride(null) drops the override that setFixedLocation installs. The
            // fetch ignores policy and sends minor changes.
            l.setForceCurrentLocation(true).setIgnorePolicy(true).setSendMinorChanges(true).setLocationOverride(null).fetchLocation()
            if(byUser) {
                setLocationReportType(LocationReportType.ACTIVE)
            }
        }
    }

    enum class LocationReportType {
        ACTIVE,
        STATIC,
        NONE
    }

    fun setLocationReportType(locationReportType: LocationReportType?) {
        // STATIC, ACTIVE and NONE become the STATIC, ONLINE and OFFLINE preparedness levels; null
        // changes nothing.
        when (locationReportType) {
            LocationReportType.STATIC -> SystemState.getOrCreateInstance().setPreparednessLevel(SystemState.PreparednessLevel.STATIC)
            LocationReportType.ACTIVE -> SystemState.getOrCreateInstance().setPreparednessLevel(SystemState.PreparednessLevel.ONLINE)
            LocationReportType.NONE -> SystemState.getOrCreateInstance().setPreparednessLevel(SystemState.PreparednessLevel.OFFLINE)
            null -> {}
        }
    }

    // True while a geocoding request is running
    private val resolvingLocation = AtomicBoolean(false)


    /**
     * Returns the stored address unless it is null or forceRequest is set. During an incident it
     * uses only the forced current location. Otherwise it tries the fixed location, then the
     * current one, then the user-details coordinates if they pass addressIsValid. Any address
     * obtained is published and stored. It returns null when there is no context or nothing could
     * be resolved.
     */
    fun resolveLastLocation(forceRequest: Boolean): Address? {
        val context = contextRef.get()?:return null

        var address: Address? = lastResolvedLocation
        if (address == null || forceRequest) {
            val request = LocationRequest2.create(context)
            var location: Location? = null
            if(isInIncidents()) {
                location = request.setForceCurrentLocation(true).getCurrentLocation(0)
            }
            else {
                location = request.getFixedLocation()
                if(location == null) {
                    location = request.getCurrentLocation(0)
                }
            }
            if (location == null) {
                val userDetailLoc = getLocationFromUserDetails()
                val userDetailAddress = Address(Locale.getDefault())
                userDetailAddress.longitude = userDetailLoc.longitude
                userDetailAddress.latitude = userDetailLoc.latitude
                // Coordinates set through setLatitude and setLongitude always report hasLatitude
                // and hasLongitude as true, so here the [-360, 360] range is the deciding check.
                if (addressIsValid(userDetailAddress)) {
                    location = Location("UserDetails")
                    location.longitude = userDetailAddress.longitude
                    location.latitude = userDetailAddress.latitude
                    location.time = TimeUtil.systemNowMillis()
                }
            }
            if (location != null) {
                // The lambda runs later with the geocoded result and publishes that as well. The
                // synchronous return is a cached or coordinate-only address, or null while another
                // lookup is running.
                address = resolveLocation(location) {
                    lastResolvedLocation = it
                    publishAddress(it)
                }
            }
            if (address != null) {
                publishAddress(address)
            }
            // A null result also clears the stored address, so the next call tries again.
            lastResolvedLocation = address
        }
        return address
    }

    fun registerForResolvedLocation(weakCallback:OnResolvedLocationAvailable) {
        // All callbacks share one key and receive every address published by resolveLastLocation.
        resolvedLocationRegistrar.register(weakCallback)
    }

    fun unregisterForResolvedLocation(weakCallback:OnResolvedLocationAvailable) {
        resolvedLocationRegistrar.unregister(weakCallback)
    }

    /**
     * Sends the selected mobility to the server and stores the returned user details
     */
    fun updateMobility(mobilityDescriptor: MobilityDescriptor): ApiResponse? {
        // Throws CaughtException when the profile forbids changing mobility. A missing context
        // instead returns an error ApiResponse.
        val resolver = PermissionProfileResolver()
        if (!resolver.isAllowedToChangeMobility()) {
            throw CaughtException("Mobility is not supported")
        }
        val context = contextRef.get() ?: return ApiResponse(CaughtException("No Context"))
        val newId = mobilityDescriptor.item.codeId
        val url = ServerUrlBuilder.upsertUserUrl()
        val userId = ConfigurationStore.getInstance().userId
        // The body nests the user id and the new mobility id under User, repeats UserId at the top
        // level and sets UpdatePolicy to 1.
        val customUser =
                JsonBuilder().putBuilder("User",
                        JsonBuilder().putNumber("UserId", userId)
                                .putNumber("MobilityId", newId)
                ).putNumber("UserId", userId).putNumber("UpdatePolicy", 1)

        // The response is returned to the caller in every case; only a successful one is parsed.
        val result = ApiClient().post(url, customUser.toString())

        if (result.isSuccess) {
            // On success, the MobileUser object replaces the stored user details, which
            // currentMobilityId reads. Invalid parsed details raise AssertionError instead of
            // being stored.
            val userJson = result.jsonBody().getJSONObject("MobileUser")
            val updatedDetails = UserDetails().fromJson(userJson)
            if (updatedDetails.isValid) {
                ConfigurationStore.getInstance().setUserDetails(context, updatedDetails, true)
            }
            else {
                throw AssertionError("MusScreenModel - parsing the UpsertUser fails")
            }
        }
        return result
    }

    fun setFixedLocation(specifiedLocation: Location?): Boolean {
        // Returns false with no context, or during an incident when going offline then is not
        // allowed. Otherwise the given location, or the current one when null, becomes the
        // location override, and preparedness switches to STATIC with that location.
        val context = contextRef.get()?:return false

        // If the user is not allowed to be offline during an incident then don't allow to set
        if(!PermissionProfileResolver.isAllowedToGoOfflineWhenInIncidents() && isInIncidents()) {
            return false
        }

        resetResolvedLocation()
        val request = LocationRequest2.create(context)
        // getCurrentLocation(0) can give null, and that value is passed on as it is to the
        // override and to SystemState.
        val location = specifiedLocation ?: request.getCurrentLocation(0)
        request.setLocationOverride(location)
        SystemState.getOrCreateInstance().setPreparednessLevel(SystemState.PreparednessLevel.STATIC, location)
        return true
    }

    fun setCurrentDutyState(dutyType: DutyType, fromUser: Boolean):Boolean {
        // Returns false only when canNavigateToDutyTab refuses. fromUser is recorded even when the
        // state does not change. On a change, a non-OFFLINE target cancels any scheduled return to
        // online. ON_DUTY and ON_CALL both set ONLINE, and OFFLINE sets OFFLINE.
        if(!canNavigateToDutyTab(dutyType)) {
            return false
        }
        this.muteReturnToOnlineNotification = fromUser
        if(currentDutyState != dutyType) {
            currentDutyState = dutyType
            if(dutyType!=DutyType.OFFLINE) {
                //If we jump back to a working mode, then the previous request to return to online mode is no longer needed
                setReturnFromOfflineTime(-1)
            }
            SystemState.getOrCreateInstance().
                setPreparednessLevel(when(dutyType) {
                    DutyType.ON_DUTY, DutyType.ON_CALL -> SystemState.PreparednessLevel.ONLINE
                    else -> SystemState.PreparednessLevel.OFFLINE
                })
        }
        return true
    }

    fun fixLocationSending(context: Activity) {
        // Runs through launchOnMain. It calls removePermissions for LOCATION and stops if
        // checkLocationServices, passed true, reports services off. Otherwise it requests a forced
        // update that ignores policy and sends minor changes.
        launchOnMain {
            PermissionManager.getInstance().removePermissions(listOf(PermissionManager.Permission.LOCATION))
            // Before doing the action, check if location service is enabled
            if (!PermissionManager.checkLocationServices(context, true)) {
                return@launchOnMain
            }

            LocationRequest2.create(context)
                .setSendMinorChanges(true)
                .setIgnorePolicy(true)
                .setForceCurrentLocation(true)
                .requestUpdate()
        }
    }

    fun unregister(event: Event?, listener: StateChangeListener?): MusScreensModel {
        // Nothing is removed when either argument is null; returns this for chaining.
        event?.let { l ->
            listener?.let {
                eventRegistrar.unregister(l.name, listener)
            }
        }
        return this
    }

    fun register(event: Event, listener: StateChangeListener): MusScreensModel {
        // Returns this, so several events can be registered in one chain.
        eventRegistrar.register(event.name, listener)
        return this
    }

    interface StateChangeListener {
        fun onStateChange(event: Event, resultSuccessful: Boolean)
    }

    fun lastLocationReport(): Long {
        // The later of the server's last location time in user details and the last successful
        // send recorded by LocationRequest2, or -1 without a context. Example: 1000 from the
        // server and 1500 locally give 1500.
        val context = contextRef.get() ?: return -1
        val lastSuccessfulPostReport = LocationRequest2.create(context).getStateSnapshot().lastSuccessfulSendTime
        val userDetails = ConfigurationStore.getInstance().userDetails
        val lastLocationFromServer = DateUtils.parseIsoToMillis(userDetails.lastLocationDateTime)
        return max(lastLocationFromServer, lastSuccessfulPostReport)
    }

    interface OnResolvedLocationAvailable {
        fun onResolvedPosition(address: Address)
    }

    /**
     * null callbacks are ignored on both register and unregister.
     */
    private class ResolvedLocationRegistrar : WeakRegister<OnResolvedLocationAvailable>() {
        fun call(resolvedLocation: Address) {
            getCallees(KEY).forEach {
                it.onResolvedPosition(resolvedLocation)
            }
        }

        fun register(callback: OnResolvedLocationAvailable?) {
            callback?.let {
                register(KEY, it)
            }
        }

        fun unregister(callback: OnResolvedLocationAvailable?) {
            callback?.let {
                unregister(KEY, it)
            }
        }

        companion object {
            private const val KEY = "ResolvedLocation"
        }
    }

    private fun refreshScheduledEvents() {
        // A stored future time re-arms its alarm, while -1 or a past time cancels it and removes
        // the key.
        setReturnFromFixedTime(returnFromFixedTime)
        setReturnFromOfflineTime(getReturnFromOfflineTime())
    }

    private fun checkLocation(context: Context): Boolean{
        return LocationRequest2.isLocationUsable(context)
    }

    companion object {
        private const val WAKE_UP_DEADLINE_EXTRA = "WakeUpDeadlineExtra"
        const val SET_TO_ONLINE = "SetToOnline"
        const val SET_TO_ACTIVE_LOCATION = "SetToActiveLocation"
        const val REASON_ID_EXTRA = "ReasonId"
        private const val RETURN_TO_ACTIVE_LOCATION_TIME = "MusReturnToActiveLocationTime"
        private const val RETURN_TO_ONLINE_TIME = "MusReturnToOnlineTime"
        private const val LOG_TAG = "MusScreensModel"

        /**
         * Cache of resolved addresses by location
         */
        private val addrCache = ConcurrentLinkedQueue<Pair<Location, Address>>()
        private const val THRESHOLD_OF_STATIC_LOCATION_CACHE_AFFILIATION = 20 // meters
        /**
         * The single instance, written only by getInstance and shutdown, both synchronized.
         */
        private var instance: MusScreensModel? = null
        private val musBootChronograph = VerboseStopwatch("MUS", "MusBoot")

        private fun addressIsValid(a: Address) : Boolean {
            // Requires both coordinates to be set and within the range accepted by
            // locationIsValid.
            return a.hasLatitude() && a.hasLongitude() && locationIsValid(a.latitude, a.longitude)
        }

        fun bootLog(event: String) {
            musBootChronograph.log(event)
        }
        fun canViewDutyMode(): Boolean {
            // True if the profile enables the responder role or grants offline permission.
            val resolver = PermissionProfileResolver()
            return resolver.isResponderRoleEnabled || resolver.isOfflinePermission
        }

        @Synchronized
        fun getInstance(context: Context): MusScreensModel {
            val model = instance?: MusScreensModel(context.applicationContext).also { instance = it }
            return model
        }

        private fun resolveDutyType():DutyType {
            // ONLINE and STATIC both map to ON_CALL, so this never produces ON_DUTY; only
            // setCurrentDutyState sets it.
            return when (SystemState.currentPreparedness) {
                SystemState.PreparednessLevel.ONLINE -> DutyType.ON_CALL
                SystemState.PreparednessLevel.STATIC -> DutyType.ON_CALL
                SystemState.PreparednessLevel.OFFLINE -> DutyType.OFFLINE
            }
        }

        @Synchronized fun shutdown() {
            // Returns at once when there is no instance. Otherwise it closes the coroutine scope,
            // detaches the network, location and system-state listeners, cancels the scheduled
            // return to online, empties the event listeners and clears the slot, so the next
            // getInstance builds a new model.
            instance?: return
            instance?.cor?.close()
            instance?.apply {
                contextRef.get()?.let {
                    NetworkConnectivityManager.getInstance(it).removeListener(networkConnectivityListener)
                }
                LocationRequest2.removeListener(locationUpdateListener)
                val systemStateRegistrar = CallbackRegistry.getInstance().getOrCreate(
                    "SystemStateRegistrar", SystemStateRegistrar::class.java) as SystemStateRegistrar
                systemStateRegistrar.unregister(
                    "StateChangeEvent", systemStateListener)
                // Runs before eventRegistrar.clear, so listeners still receive the
                // SCHEDULED_RETURN_FROM_SOMETHING event it raises.
                setReturnFromOfflineTime(-1)
                eventRegistrar.clear()
            }
            instance = null
        }

        // True when both coordinates lie within [-360, 360]
        fun locationIsValid(latitude: Double, longitude: Double):Boolean {
            return -360.0 <= latitude && latitude <= 360.0 &&
                    -360.0 <= longitude && longitude <= 360.0
        }

        /**
         * null gives an empty string. Address lines are joined with ", ", e.g. "line0, line1".
         * With no lines, the coordinates are written longitude first as "lng;lat", or as an empty
         * string when they are out of range.
         */
        fun addressToString(address: Address?) = if(address==null) "" else {
            if (address.maxAddressLineIndex >= 0) {
                (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) }
            }
            else {
                val lat = address.latitude
                val lng = address.longitude
                if (locationIsValid(lat, lng)) "$lng;$lat" else ""
            }
        }
    }
}
