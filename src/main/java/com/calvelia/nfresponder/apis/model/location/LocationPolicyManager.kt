/*
 * Turns the current work status and the configured location policy into settings for a location
 * driver, filters incoming fixes, and sends the ones that pass through a transmitter. System-state
 * and configuration events call refreshPolicy. It picks a SettingType, applies it with
 * applyPolicy, and reconfigures the driver once the driver's ready latch is released. Fixes enter
 * through reportLocation and are filtered on a coroutine scope against the last received, accepted
 * and sent fixes. They are then sent one at a time, or as a batch while earlier failed sends are
 * still queued. An alarm, a timer and a work job form a watchdog that forces a readout when no fix
 * arrives before the policy timeout, and stop tears all of this down once.
 */
package com.calvelia.nfresponder.apis.model.location

import pendingintent.PendingIntentHolder
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import app.location.BackgroundState
import com.calvelia.nfresponder.apis.features.common.scheduleAlarm
import com.calvelia.nfresponder.apis.features.proximity.intersections.Intersections
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData.AccuracyType
import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData.SettingType
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.location.locationdrivers.LocationDriver
import com.calvelia.nfresponder.apis.model.location.locationdrivers.LocationTransmitter
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import com.calvelia.nfresponder.apis.model.systemstate.StateChangeListener
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.model.systemstate.SystemStateRegistrar
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.callbacks.RunnableRegister
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.jobschedwrapper.LocationPendingIntentWorker
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.concurrency.ManagedScope
import geo.LocationUtils
import app.location.history.LocationHistory
import app.policy2.FullPolicyStore
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.location3.LocationEventDispatcher
import app.location3.LocationListener2
import app.location3.LocationRemedy
import app.location3.LocationRequestFlags
import app.location3.LocationStatistics
import app.location3.LocationOverrideParams
import logging.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import permissions.LocationPermissions
import app.secure.storage.PreferenceStore
import requestcodes.RequestCodeGenerator
import app.time2.TimeUtil
import timers.NamedTimer
import androidx.work.Operation
import location.geo.isValid
import java.lang.ref.WeakReference
import java.util.EnumMap
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

/**
 * Keeps only a weak reference to the application context, so most methods return early or return
 * null once that reference has been cleared.
 */
class LocationPolicyManager(context: Context) : KoinComponent {
   /**
    * Time of the last requestLocationUpdate call that was acted on; it throttles repeat requests
    * and feeds the staleness check in sendBestLocation.
    */
   private var lastUpdateRequestTime: Long = 0L
   /**
    * Last fix sent on its own by sendSingleLocation; batched sends never update it.
    */
   private var lastSentLocation: Location? = null
   /**
    * Last fix that passed filtering in filterAndSendLocations; it is the baseline for the
    * minimum-movement check.
    */
   private var lastAcceptedLocation: Location? = null
   /**
    * Most recent fix seen from any source, after correction; getBestLocation also replaces it.
    */
   private var lastReceivedLocation: Location? = null
   private var fixedLocation: FixedLocation? = null
   private var currentSettingType: SettingType? = null
   /**
    * Work operation of the watchdog's fallback job; non-null means a job may need cancelling by
    * tag before a new one is scheduled.
    */
   private var scheduledJob: Operation? = null
   private val policyStoreLazy: Lazy<FullPolicyStore> = inject()
   private val backgroundStateLazy: Lazy<BackgroundState> = inject()
   /**
    * Keeps the active item's full policy in step with the store once applyPolicy has registered
    * this listener.
    */
   private val fullPolicyUpdater = Runnable { policyItem?.fullPolicy = policyStore().last() }
   /**
    * Displacement handed to the driver for each accuracy type; it is filled in the first init
    * block.
    */
   private val smallestDisplacements: EnumMap<AccuracyType, Int> = EnumMap<AccuracyType, Int>(AccuracyType::class.java)
   private val networkListener: NetworkListener = NetworkListener()
   private val configChangeListener: RunnableRegisterImpl = RunnableRegisterImpl()
   private val stateChangeListener: StateChangeListenerImpl = StateChangeListenerImpl()
   private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext)
   /**
    * Fixes whose send failed, capped at the 16 most recently queued by enqueueLocation and drained
    * by flushPendingLocations.
    */
   private val pendingLocations: ConcurrentLinkedQueue<Location> = ConcurrentLinkedQueue<Location>()
   /**
    * Floor on fix timestamps: filtering requests a fresh update for older fixes, and
    * getBestLocation drops candidates older than this.
    */
   private var minLocationTime: Long? = 0L
   private val locationScope: ManagedScope = ManagedScope(ManagedScope.contextFor("LocationContext"))
   private val supervisorJob: CompletableJob = SupervisorJob()
   /**
    * IO scope for the blocking getBestLocation calls; stop cancels it through supervisorJob.
    */
   private val ioScope: CoroutineScope = CoroutineScope(supervisorJob + Dispatchers.IO)
   private val locationStatistics: LocationStatistics = LocationStatistics()
   /**
    * Active policy item; it stays silent until refreshPolicy applies a configured one.
    */
   private var policyItem: LocationPolicyData.Item? = LocationPolicyData.silentPolicy
   /**
    * Released once, when the driver reports ready; configureDriver does nothing until then.
    */
   private val driverReadyLatch: CountDownLatch = CountDownLatch(1)
   private val eventDispatcher: LocationEventDispatcher = LocationEventDispatcher()
   private val overrideRegistry: OverrideRegistry = OverrideRegistry()
   private val sendsInFlight: AtomicInteger = AtomicInteger()
   /**
    * Incremented on every arming and every cancel; a timer task fires only if it still holds the
    * latest id.
    */
   private val watchdogRequestId: AtomicInteger = AtomicInteger(0)
   private val watchdogTimerLazy: Lazy<NamedTimer> = lazy { NamedTimer("WatchdogBackupTimer") }
   private val watchdogTaskLazy: Lazy<AtomicReference<TimerTask?>> = lazy { AtomicReference<TimerTask?>() }
   /**
    * Absolute time the watchdog alarm is set for, or -1 after cancelling.
    */
   private var watchdogDeadline: Long = -1L
   /**
    * Cleared once by stop; after that reportLocation, refreshPolicy, applyLastFixedLocation and
    * the network listener do nothing.
    */
   private val isRunning: AtomicBoolean = AtomicBoolean(true)
   private val intersections: Intersections? = Intersections(context)

   /**
    * HIGH passes every movement to the driver, BALANCED passes 10, and LOW and NONE pass 1000; any
    * type missing here falls back to 10 in configureDriver.
    */
   init {
      smallestDisplacements[AccuracyType.HIGH] = 0
      smallestDisplacements[AccuracyType.BALANCED] = 10
      smallestDisplacements[AccuracyType.LOW] = 1000
      smallestDisplacements[AccuracyType.NONE] = 1000
   }

   private val locationDriver: LocationDriver? = LocationDriver(context)

   /**
    * Whenever the driver reports ready, this releases the latch and pushes the current policy to
    * the driver. If sending is allowed, it also sends the best fix found within 10 s and asks for
    * a fresh one. Listener registration and the first policy refresh below do not wait for
    * readiness.
    */
   init {
      locationDriver?.whenReady {
         driverReadyLatch.countDown()
         configureDriver(policyItem)
         if (isSendingAllowed(false)) {
            sendBestLocation(LocationRequestFlags(false, false), 10000L)
            requestLocationUpdate(true)
         }
      }
      registerListeners()
      refreshPolicy()
   }

   private var transmitter: LocationTransmitter? = LocationTransmitter(context)

   init {
      // Restores a fixed location that useFixedLocation saved in preferences.
      updateFixedLocation(FixedLocation.fromString(PreferenceStore.getString(context, "GpsPolicyFixedLocation", "")))
   }

   /**
    * Flags that ignore policy and send even minor changes; used when leaving SILENT, when clearing
    * the fixed location, and when replaying it.
    */
   private val defaultOverrideRules: LocationRequestFlags = LocationRequestFlags(true, true)

   /** Applies the configured policy for [mode]; returns true when the setting type changed. */
   @Synchronized
   private fun applyPolicy(mode: SettingType): Boolean {
      // An invalid configuration leaves the current policy and setting type untouched and reports
      // no change.
      val locationPolicy = ConfigurationStore.getInstance().getLocationPolicy().takeIf { it.isValid() } ?: return false
      val changed = currentSettingType != mode
      var item = locationPolicy.getLocationPolicy(mode)
      // An override's interval and accuracy replace the configured ones; if mutatedWith yields
      // null, the configured item stays.
      val override = overrideRegistry.find(mode)
      if (override != null) {
         item = item.mutatedWith(intervalSec = override.intervalSec, accuracy = override.accuracy) ?: item
      }

      applyPolicyItem(item)
      // Escort falls back to the SOS item when no escort item exists, and anything still null
      // falls back to the silent policy.
      if (mode == SettingType.IN_ESCORT && policyItem == null) {
         applyPolicyItem(locationPolicy.getLocationPolicy(SettingType.IN_SOS))
      }

      if (policyItem == null) {
         applyPolicyItem(LocationPolicyData.silentPolicy)
      }

      val policy = policyItem
      // Attaches the store's latest full policy to the item and registers fullPolicyUpdater to
      // keep it current.
      if (policy != null) {
         policy.fullPolicy = policyStore().last()
         policyStore().addOnChangeListener(fullPolicyUpdater)
      }

      configureDriver(policyItem)
      // Leaving SILENT asks for an immediate forced send and moves minLocationTime forward so
      // fixes from before the switch count as stale. Because updateMinLocationTime subtracts its
      // own 60 s, the floor ends up no earlier than two minutes before now.
      val previous = currentSettingType
      if (previous == SettingType.SILENT && mode != SettingType.SILENT) {
         requestLocationUpdate(true, defaultOverrideRules)
         updateMinLocationTime(max(minLocationTime ?: 0L, TimeUtil.nowMillis() - 60000L))
      }

      // Stored only after the comparison above, so the return value reflects whether the previous
      // type differed.
      currentSettingType = mode
      return changed
   }

   /** Prefers the driver's recent fix over a far-away, non-GPS jump. */
   private fun conditionallyCorrectLocation(incomingLocation: Location?): Location? {
      if (incomingLocation == null) {
         return null
      }
      // Swaps in the driver's fix only when all of these hold. The incoming fix is not GPS and
      // lies over 5 km from the last sent fix, and over 100 m from the driver fix. The driver fix
      // has better than 100 m accuracy and is newer than the reference. The incoming fix is less
      // than a minute newer than the driver fix.
      val driverLocation = locationDriver?.getRecentLocation(null)
      if (driverLocation != null) {
         // With no sent fix yet, the reference is the incoming fix itself, so the distance is 0
         // and no swap happens. Example: a network fix 8 km away, with a 20 m driver fix from 30 s
         // earlier, returns the driver fix.
         val reference = lastSentLocation ?: incomingLocation
         val distanceTo = incomingLocation.distanceTo(reference)
         if (incomingLocation.provider != "gps"
            && distanceTo > 5000.0f
            && incomingLocation.distanceTo(driverLocation) > 100.0f
            && driverLocation.accuracy < 100.0f
            && reference.time < driverLocation.time
            && incomingLocation.time - driverLocation.time < 60000L) {
            return driverLocation
         }
      }
      return incomingLocation
   }

   /**
    * Filters one incoming fix against the accepted and sent history and sends whatever survives;
    * reportLocation runs it on locationScope.
    */
   private suspend fun filterAndSendLocations(
      location: Location?,
      isRealLocation: Boolean,
      logTag: String,
      policyOverrideRules: LocationRequestFlags
   ) {
      var candidate = location
      // Every non-null fix goes to the intersections processor, including fixes that are dropped
      // below.
      if (location != null) {
         intersections?.locationsInterface()?.process(location)
         intersections?.locationsInterface()?.flush()
      }

      LocationDriver.markSynthetic(candidate, isRealLocation)
      // With a fixed location in use, the history filtering is skipped and the fix goes straight
      // to the send step.
      if (!isUsingFixedLocation()) {
         candidate = conditionallyCorrectLocation(candidate)
         lastReceivedLocation = candidate
         // A fix no better than the accepted one is dropped within the fastest interval after the
         // last send; after that interval, the newest known fix is resent instead.
         if (!LocationDriver.isBetterLocation(lastAcceptedLocation, candidate, false)) {
            if (TimeUtil.elapsedSince(lastSentLocation?.time ?: 0L) < Intervals(policyItem).fastestMillis()) {
               return
            }

            // A candidate older than the accepted fix is replaced by the accepted fix; otherwise
            // the newest of accepted, candidate and sent wins.
            candidate = if ((candidate?.time ?: -1L) < (lastAcceptedLocation?.time ?: -1L)) {
               lastAcceptedLocation
            } else {
               arrayOf(lastAcceptedLocation, candidate, lastSentLocation).maxByOrNull { it?.time ?: 0L }
            }
         }

         // A fix older than the floor triggers a fresh request, and the newest known fix is used
         // in the meantime.
         if ((candidate?.time ?: 0L) < (minLocationTime ?: 0L)) {
            requestLocationUpdate(true)
            candidate = arrayOf(lastAcceptedLocation, candidate, lastSentLocation).maxByOrNull { it?.time ?: 0L }
         }

         // Unless minor changes are requested, a fix too close to the accepted one is not sent;
         // the watchdog is re-armed so a forced readout still comes at timeout.
         if (!policyOverrideRules.sendMinorChanges && !shouldSendLocation(lastAcceptedLocation, candidate)) {
            scheduleWatchdog()
            return
         }

         lastAcceptedLocation = candidate
      }

      // With nothing to send, ask the driver for a new reading instead.
      if (candidate == null) {
         requestLocationUpdate(true)
         return
      }

      // Listeners get the readout only on this path, even though sendLocation may still refuse the
      // fix by policy.
      if (canUseRealLocation(policyOverrideRules)) {
         eventDispatcher.notifyLocationReadout(candidate)
         sendLocation(candidate, policyOverrideRules)
      }
   }

   private fun getContext(): Context? = contextRef.get()

   /**
    * Builds the broadcast to the watchdog receiver, carrying the request id and, if given, the
    * name of the mechanism that fired. Cancelling works through the same request code and action,
    * because PendingIntent matching ignores extras.
    */
   private fun watchdogPendingIntent(context: Context, pendingIntentCode: Int, tag: String?, requestId: Int): PendingIntent {
      val intent = Intent(context, LocationWatchdogBroadcastReceiver::class.java)
         .setAction("com.example.nfresponder.apis.GPS_TRIGGER_READOUT_ACTION")
         .putExtra("RequestLamportId", requestId)
      if (tag != null) {
         intent.putExtra("tag", tag)
      }

      return PendingIntent.getBroadcast(context, pendingIntentCode, intent, 167772160)
   }

   private fun watchdogTask(): AtomicReference<TimerTask?> = watchdogTaskLazy.value

   private fun policyStore(): FullPolicyStore = policyStoreLazy.value

   private fun watchdogTimer(): NamedTimer = watchdogTimerLazy.value

   private fun isTrackedStatus(workStatus: SystemState.WorkStatus?): Boolean = trackedWorkStatuses.value.contains(workStatus)

   /** Returns false when the location is too close to the last one for the current accuracy. */
   private fun shouldSendLocation(lastLocation: Location?, location: Location?): Boolean {
      if (location == null) {
         return false
      }
      if (lastLocation == null) {
         return true
      }
      var tooClose = false
      try {
         location.time
         lastLocation.time
         val distanceTo = location.distanceTo(lastLocation)
         // Distance only matters within the fastest interval after the last successful send; after
         // that, any fix is sent. Example: at BALANCED with an 18 s fastest interval, a fix that
         // moved 8 m 5 s after a send is too close. NONE, or an unknown type, is always too close
         // inside that window.
         if (TimeUtil.elapsedSince(locationStatistics.lastSuccessfulSendTime) < Intervals(policyItem).fastestMillis()) {
            tooClose = when (policyItem?.getAccuracyType()) {
               AccuracyType.NONE -> true
               AccuracyType.LOW -> !(distanceTo > 1000.0f)
               AccuracyType.BALANCED -> !(distanceTo > 10.0f)
               AccuracyType.HIGH -> !(distanceTo > 1.0f)
               else -> true
            }
         }
      } catch (e: Exception) {
         // A failure while comparing lets the fix through.
         return true
      }

      return !tooClose
   }

   /**
    * Accepts 10 s up to 7 days (604800000 ms) inclusive. The seconds are truncated first, so 9.9 s
    * becomes 9000 ms and is out of range.
    */
   private fun isIntervalOutOfRange(maxIntervalSec: Double): Boolean {
      val millis = maxIntervalSec.toLong() * 1000L
      return !(10000L <= millis && millis < 604800001L)
   }

   private fun enqueueLocation(locationToSend: Location) {
      pendingLocations.add(locationToSend)

      // Order is insertion order, not fix time, so the entries queued longest ago are dropped
      // first.
      while (pendingLocations.size > 16) {
         pendingLocations.poll()
      }
   }

   /**
    * Subscribes to connectivity, state-change and configuration-change callbacks; stop unregisters
    * the same three.
    */
   private fun registerListeners() {
      val context = getContext() ?: return
      NetworkConnectivityManager.getInstance(context).addListener(networkListener)
      (CallbackRegistry.getInstance().getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java) as SystemStateRegistrar)
         .register("StateChangeEvent", stateChangeListener)
      (CallbackRegistry.getInstance().getOrCreate("ConfigChangeRegistrar", RunnableRegister::class.java) as RunnableRegister)
         .register("GpsPolicyConfigsChanged", configChangeListener)
   }

   /**
    * Outside incommunicado mode, routine means SILENT. With an SOS or reporter configuration, it
    * is ROUTINE only when a rescue permission is active; a missing context yields INVALID.
    */
   private fun resolveRoutineSettingType(): SettingType {
      val context = getContext() ?: return SettingType.INVALID
      if (!IncommunicadoManager.isIncommunicado(context)) {
         return SettingType.SILENT
      }
      val resolver = PermissionProfileResolver()
      return if (resolver.isSosOrReporterConfiguration) {
         if (resolver.isActiveRescuePermission()) SettingType.ROUTINE else SettingType.SILENT
      } else {
         SettingType.ROUTINE
      }
   }

   /** Arms the alarm, the backup timer and the fallback job that force a readout if no location arrives in time. */
   @Synchronized
   private fun scheduleWatchdog() {
      // The DISABLE_LOCATION_WD preference turns the watchdog off. A timeout outside 10 s to 7
      // days also skips arming, as with the 31449600000 ms timeout of a policy without a rate.
      val context = getContext() ?: return
      if (PreferenceStore.getBoolean(context, "DISABLE_LOCATION_WD", false)) {
         return
      }
      var delay = Intervals(policyItem).timeoutMillis()
      if (isIntervalOutOfRange((delay / 1000L).toDouble())) {
         return
      }

      // Shortens the delay to the time left until the accepted fix is a full timeout old, when
      // that is at least 10 s. Example: with a 60 s timeout and a fix accepted 20 s ago, the delay
      // becomes 40 s.
      val untilTimeout = TimeUtil.remainingUntil((lastAcceptedLocation?.time ?: 0L) + delay)
      if (10000L <= untilTimeout && untilTimeout <= delay) {
         delay = untilTimeout
      }

      // Each arming gets a new id so that a timer task from an earlier arming will not fire.
      val requestId = watchdogRequestId.incrementAndGet()
      val intent = watchdogPendingIntent(context, 61680, "AlarmManager", requestId)
      watchdogDeadline = TimeUtil.nowMillis() + delay
      scheduleAlarm(context, intent, watchdogDeadline)

      try {
         // The in-process timer backs up the alarm, and any previous task is cancelled. A timer
         // failure is ignored because the alarm is already set.
         val timer = watchdogTimer()
         val task = AlarmTimerTask(requestId, intent)
         watchdogTask().getAndSet(task)?.cancel()
         timer.schedule(task, delay)
      } catch (e: Exception) {
      }

      // A work job carrying the same id is the last fallback; any earlier job is cancelled by tag
      // first.
      val fallback = PendingIntentHolder(61681, "FireBase", requestId)
      if (scheduledJob != null) {
         LocationPendingIntentWorker.cancelWorkByTag(context, "GpsPolicyManagerJob")
      }

      if (delay * 30 / 10 > 11 * delay / 10) {
         // Keeps the operation so the next arming can tell a job is pending.
         scheduledJob = LocationPendingIntentWorker.schedulePendingIntent(context, "GpsPolicyManagerJob", fallback)
      }
   }

   /**
    * Takes the most recently queued fix before sending and records it only on success, then clears
    * the queue. On failure, everything stays queued for the next attempt.
    */
   private fun flushPendingLocations() {
      val location = pendingLocations.lastOrNull()
      if (sendBatch(pendingLocations)) {
         if (location != null) {
            locationStatistics.recordSendResult(true, location)
         }

         pendingLocations.clear()
      }
   }

   /**
    * Sends one fix synchronously. Success updates history, listeners and lastSentLocation; failure
    * queues the fix for a later batch. It must run off the main thread, because transmit throws
    * there.
    */
   private fun sendSingleLocation(location: Location) {
      val sent = transmit(location)
      runBlocking {
         intersections?.locationsInterface()?.markSent(location.time, 1, sent)
      }
      locationStatistics.recordSendResult(sent, location)
      if (sent) {
         LocationHistory.instance.addLocation(location)
         eventDispatcher.notifyLocationReported(location)
         lastSentLocation = location
      } else {
         enqueueLocation(location)
      }
   }

   /**
    * Every change, including clearing to null, is also recorded in the location history.
    */
   private fun updateFixedLocation(value: FixedLocation?) {
      fixedLocation = value
      LocationHistory.instance.addFixedLocation(value)
   }

   private fun applyPolicyItem(value: LocationPolicyData.Item?) {
      policyItem = value
   }

   /**
    * Panic maps to IN_SOS and escort to IN_ESCORT, whatever else holds. Any other tracking needs
    * incommunicado mode, a level other than OFFLINE, a tracked status when the level is STATIC,
    * and a status other than AWAY; everything else maps to SILENT.
    */
   @Synchronized
   private fun refreshPolicy() {
      // After stop, no policy is applied and no watchdog is armed.
      if (!isRunning.get()) {
         return
      }
      val level = SystemState.currentPreparedness
      val status = SystemState.currentWorkStatus
      if (status == SystemState.WorkStatus.PANIC) {
         applyPolicy(SettingType.IN_SOS)
      } else if (status == SystemState.WorkStatus.IN_ESCORT) {
         applyPolicy(SettingType.IN_ESCORT)
      } else if (getContext()?.let { IncommunicadoManager.isIncommunicado(it) } == true
         && level != SystemState.PreparednessLevel.OFFLINE
         && (level != SystemState.PreparednessLevel.STATIC || isTrackedStatus(status))
         && status != SystemState.WorkStatus.AWAY) {
         // Statuses other than the three below leave the current policy as it is in this branch.
         if (status == SystemState.WorkStatus.EN_ROUTE) {
            applyPolicy(SettingType.EN_ROUTE)
         } else if (status == SystemState.WorkStatus.ON_SCENE) {
            applyPolicy(SettingType.ON_SCENE)
         } else if (status == SystemState.WorkStatus.ROUTINE) {
            val type = SettingType.ROUTINE
            // An override for ROUTINE applies ROUTINE directly; otherwise the permission profile
            // chooses between ROUTINE and SILENT.
            if (overrideRegistry.find(type) != null) {
               applyPolicy(type)
            } else {
               applyPolicy(resolveRoutineSettingType())
            }
         }
      } else {
         val type = SettingType.SILENT
         // The fixed location is replayed only when switching into SILENT from another type.
         if (applyPolicy(type)) {
            applyLastFixedLocation()
         }

         // Set even when applyPolicy returned early on an invalid configuration.
         currentSettingType = type
      }
   }

   /**
    * The floor is 60 s before the given time and never moves backward. Example: with floor 0, a
    * value of 1000000 gives 940000; a later value of 900000 leaves it at 940000.
    */
   private fun updateMinLocationTime(value: Long?) {
      minLocationTime = max(minLocationTime ?: 0L, (value ?: 0L) - 60000L)
   }

   /**
    * Real fixes are used unless a fixed location is active, or whenever the flags ignore policy.
    */
   private fun canUseRealLocation(policyOverrideRules: LocationRequestFlags): Boolean {
      return !isUsingFixedLocation() || policyOverrideRules.ignorePolicy
   }

   /**
    * Builds a fresh transmitter for each batch. On success, the history receives the whole input
    * rather than only the deduplicated part, and listeners hear about the newest fix.
    */
   private fun sendBatch(locations: Collection<Location>?): Boolean {
      val context = getContext() ?: return false
      var sent = false
      if (!locations.isNullOrEmpty()) {
         val batchTransmitter = LocationTransmitter(context)
         val deduplicated = ArrayList<Location>()
         // Sorted oldest first, each fix is kept only if LocationDriver.isBetterLocation prefers
         // it over the last one kept.
         for (location in locations.sortedWith(LocationTimeComparator())) {
            if (LocationDriver.isBetterLocation(deduplicated.lastOrNull(), location)) {
               deduplicated.add(location)
            }
         }

         // At most the 16 newest kept fixes go out in one call.
         sent = batchTransmitter.sendLocationBatch(deduplicated.takeLast(16)).isSuccess
         if (sent) {
            LocationHistory.instance.addBulk(locations)
            val newest = locations.maxByOrNull { it.time }
            if (newest != null) {
               eventDispatcher.notifyLocationReported(newest)
            }
         }
      }

      return sent
   }

   /**
    * Throws on the main thread, and returns false once stop has dropped the transmitter.
    */
   private fun transmit(location: Location): Boolean {
      if (JobManager.isMain()) {
         throw RuntimeException("ThouShaltNotCallNetworkingFromMain")
      }
      val currentTransmitter = transmitter ?: return false
      sendsInFlight.incrementAndGet()
      val sent = currentTransmitter.sendLocation(location).isSuccess
      if (sent) {
         Logger.tag("LocationPolicyManager").debug("Sending succeeded")
      }

      sendsInFlight.decrementAndGet()
      return sent
   }

   /**
    * Checks policy, raises the floor to this fix's time minus 60 s, counts a submission and
    * re-arms the watchdog, all before the network call.
    */
   private fun sendLocation(locationToSend: Location, policyOverrideRules: LocationRequestFlags) {
      if (!isSendingAllowed(policyOverrideRules.ignorePolicy)) {
         Logger.tag("LocationPolicyManager").warn("Skipping that location because not allowed to send it")
         return
      }
      updateMinLocationTime(max(minLocationTime ?: 0L, locationToSend.time))
      locationStatistics.recordSubmission()
      scheduleWatchdog()

      try {
         // With a fixed location in force, the passed object is overwritten with the fixed
         // location's values, so the caller's instance changes.
         if (!canUseRealLocation(policyOverrideRules)) {
            val fixed = fixedLocation
            if (fixed != null) {
               locationToSend.set(fixed)
            }
         }

         // A non-empty queue means earlier sends failed, so this fix joins the queue and the whole
         // queue is retried as one batch.
         if (pendingLocations.isEmpty()) {
            sendSingleLocation(locationToSend)
         } else {
            enqueueLocation(locationToSend)
            flushPendingLocations()
         }
      } catch (e: Exception) {
      }
   }

   /**
    * Always requires incommunicado mode. Without the disregard flag, SILENT blocks sending, SOS
    * and escort pass, and other types follow the policy store's tracking switch.
    */
   private fun isSendingAllowed(disregardLocationPolicy: Boolean): Boolean {
      val context = getContext() ?: return false
      if (!IncommunicadoManager.isIncommunicado(context)) {
         return false
      }
      if (!disregardLocationPolicy) {
         when (policyItem?.settingType) {
            SettingType.SILENT -> return false
            SettingType.IN_SOS, SettingType.IN_ESCORT -> {}
            else -> return isLocationSharingEnabled()
         }
      }
      return true
   }

   /**
    * Replays the stored fixed location as a forced report that is not marked real.
    */
   private fun applyLastFixedLocation() {
      if (!isRunning.get()) {
         return
      }
      val location = fixedLocation
      if (location != null) {
         locationScope.launch {
            reportLocation(location, defaultOverrideRules, false)
         }
      }
   }

   /**
    * NONE clears the driver's requests; the other accuracies map to a driver priority with their
    * displacement, all under the continuous request code. Example: a 60 s rate at BALANCED
    * requests updates every 51 s, no faster than 18 s, with displacement 10.
    */
   @Synchronized
   private fun configureDriver(policy: LocationPolicyData.Item?) {
      val context = getContext() ?: return
      if (policy == null) {
         return
      }
      // Updates start only once the driver has reported it is ready.
      if (driverReadyLatch.count > 0L) {
         return
      }
      val intervals = Intervals(policy)
      val accuracyType = policy.getAccuracyType()
      val displacement = smallestDisplacements[accuracyType] ?: 10
      when (accuracyType) {
         AccuracyType.NONE -> locationDriver?.clearPendingRequests(context)
         AccuracyType.LOW -> locationDriver?.requestLocationUpdates(context, intervals.fastestMillis(), intervals.intervalMillis(), LocationDriver.Priority.LOW_POWER, displacement, continuousRequestCode)
         AccuracyType.BALANCED -> locationDriver?.requestLocationUpdates(context, intervals.fastestMillis(), intervals.intervalMillis(), LocationDriver.Priority.BALANCED, displacement, continuousRequestCode)
         AccuracyType.HIGH -> locationDriver?.requestLocationUpdates(context, intervals.fastestMillis(), intervals.intervalMillis(), LocationDriver.Priority.HIGH_ACCURACY, displacement, continuousRequestCode)
      }

      // Records the intervals and resets gap statistics. It then either sends listeners a
      // placeholder readout and stops the watchdog when tracking is off, or re-arms the watchdog.
      LocationHistory.instance.addTimeRange(intervals.fastestMillis(), intervals.intervalMillis(), intervals.timeoutMillis())
      locationStatistics.resetGaps()
      if (isTrackingDisabled()) {
         eventDispatcher.notifyLocationReadout(Location("DO NOT REPORT LOCATION"))
         cancelWatchdog(context)
      } else {
         scheduleWatchdog()
      }
   }

   /**
    * Stops all three watchdog mechanisms and clears the deadline and the stored job.
    */
   @Synchronized
   private fun cancelWatchdog(context: Context) {
      LocationPendingIntentWorker.cancelWorkByTag(context, "GpsPolicyManagerJob")
      watchdogTask().getAndSet(null)?.cancel()

      // Bumping the id makes any timer task that is already queued skip its send.
      watchdogRequestId.incrementAndGet()
      // The alarm is matched by request code and action, so the new id in the extras does not
      // prevent the cancel.
      val alarmManager = context.getSystemService("alarm") as? AlarmManager
      alarmManager?.cancel(watchdogPendingIntent(context, 61680, "AlarmManager", watchdogRequestId.get()))

      watchdogDeadline = -1L
      scheduledJob = null
   }

   /** Location sharing is off while the current policy disables location tracking. */
   private fun isLocationSharingEnabled(): Boolean =
      policyStore().last().asNullOrPolicy?.locationTracking?.disabled != true

   /** Whether the location driver has reported ready and was configured. */
   fun isReady(): Boolean = driverReadyLatch.count == 0L

   /**
    * No policy item means false.
    */
   fun isTrackingDisabled(): Boolean {
      val policy = policyItem ?: return false
      val outOfRange = isIntervalOutOfRange(policy.getRateSec())
      val routineDisabled = SettingType.ROUTINE == policy.settingType && policy.disabled
      val hasValidPolicy = policyStore().last().asNullOrPolicy?.isValid ?: false
      val silent = policy.settingType == SettingType.SILENT
      policyStore().last().asNullOrPolicy?.policyDetails?.name
      // && binds tighter than ||, so this is true for a silent policy, for a rate outside 10 s to
      // 7 days, or for a disabled routine policy while the store has no valid full policy.
      return !hasValidPolicy && routineDisabled || silent || outOfRange
   }

   /**
    * Same disabled-routine test as in isTrackingDisabled; it also holds when the store has no
    * policy at all.
    */
   fun isRoutineDisabledWithoutPolicy(): Boolean {
      val policy = policyItem
      return policy != null
         && SettingType.ROUTINE == policy.settingType
         && policy.disabled
         && (policyStore().last().asNullOrPolicy?.let { !it.isValid } ?: true)
   }

   /**
    * Blocking lookup that returns the fixed location unless forceRealLocation is set. Otherwise it
    * waits for a single-fix request, then picks the best of the received, accepted, sent and fresh
    * fixes that are no older than the floor. A positive timeout must be used from a worker thread.
    */
   fun getBestLocation(forceRealLocation: Boolean, timeoutMilliseconds: Long, ignoreTimeThreshold: Boolean): Location? {
      if (LifeCycleShell.matchesRegistrar()) {
         return null
      }
      val context = contextRef.get()
      if (context == null || !LocationPermissions.hasLocationPermission(context)) {
         return null
      }

      var location: Location? = null
      val age = TimeUtil.elapsedSince(lastReceivedLocation?.time ?: 0L)
      if (!forceRealLocation && isUsingFixedLocation()) {
         location = fixedLocation
      } else if (age < 10L) {
         location = lastReceivedLocation
      } else {
         val latch = CountDownLatch(1)
         var freshLocation: Location? = null
         val driver = locationDriver ?: return null
         // The callback may arrive after the wait has ended; it still replaces
         // lastReceivedLocation if its fix is better.
         driver.requestSingleLocation { received ->
            freshLocation = received
            if (LocationDriver.isBetterLocation(lastReceivedLocation, received)) {
               lastReceivedLocation = freshLocation
            }
            latch.countDown()
         }
         if (timeoutMilliseconds > 0L) {
            if (JobManager.isMain()) {
               throw RuntimeException("Should call delayed location from a worker thread!")
            }

            latch.await(timeoutMilliseconds - TimeUtil.elapsedSince(TimeUtil.nowMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
         }

         // ignoreTimeThreshold drops the floor so that older fixes qualify.
         val minTime: Long? = if (ignoreTimeThreshold) 0L else minLocationTime
         val candidates = listOf(lastReceivedLocation, lastAcceptedLocation, lastSentLocation, freshLocation)
            .filter { it != null && it.isValid && it.time >= (minTime ?: 0L) }
         for (candidate in candidates) {
            location = LocationDriver.pickBetter(location, candidate)
         }

         // A result older than the fastest interval, or no result, is compared with the driver's
         // cached fix, and the winner becomes lastReceivedLocation.
         if (location == null || LocationUtils.ageMillis(location) > Intervals(policyItem).fastestMillis()) {
            location = LocationDriver.pickBetter(location, driver.getRecentLocation(minTime))
            lastReceivedLocation = location
         }
      }

      // Returning the same fix as the last received one gives a copy stamped 5 s before now, with
      // its real time kept as the original time; the stored fix is not modified.
      if (location != null && LocationUtils.isSameFix(location, lastReceivedLocation)) {
         location = Location(location)
         LocationUtils.setOriginalTime(location, lastReceivedLocation?.time ?: -1L)
         location.time = TimeUtil.nowMillis() - 5000L
      }
      return location
   }

   @Synchronized
   fun fixedLocation(): FixedLocation? {
      return fixedLocation
   }

   fun currentPolicy(): LocationPolicyData.Item? {
      return policyItem
   }

   fun statistics(): LocationStatistics {
      return locationStatistics
   }

   /**
    * A fixed location counts only while it is active and while the work status is not one of the
    * tracked statuses.
    */
   fun isUsingFixedLocation(): Boolean {
      val fixed = fixedLocation
      return fixed != null && fixed.isActive() && !isTrackedStatus(SystemState.currentWorkStatus)
   }

   fun addLocationListener(listener: LocationListener2) {
      eventDispatcher.addListener(listener)
   }

   /**
    * Entry point for all fixes. It re-arms the watchdog even for null and filters asynchronously
    * on locationScope.
    */
   fun reportLocation(location: Location?, policyOverrideRules: LocationRequestFlags, isRealLocation: Boolean) {
      if (!isRunning.get()) {
         return
      }
      scheduleWatchdog()
      if (location == null) {
         return
      }
      // A timestamp in the future is clamped to now before filtering compares times.
      if (TimeUtil.isFuture(location.time)) {
         location.time = TimeUtil.nowMillis()
      }

      locationScope.launch {
         filterAndSendLocations(location, isRealLocation, "LocationPolicyManagerRL", policyOverrideRules)
      }
   }

   /**
    * Asks for a reading at the policy's setting (a fresh fix awaited up to the policy's fastest interval) and
    * reports it; with [andSend] it is sent even when it hardly moved from the last one.
    */
   fun requestLocationUpdate(andSend: Boolean, overrideRules: LocationRequestFlags? = null) {
      val context = getContext()
      if (context != null && context.applicationContext != null) {
         if (!isSendingAllowed(overrideRules != null && overrideRules.ignorePolicy)) {
            return
         }
         // Calls less than a millisecond after the previous one are ignored.
         if (TimeUtil.elapsedSince(lastUpdateRequestTime) > 1L) {
            lastUpdateRequestTime = TimeUtil.nowMillis()
            val policy = policyItem ?: return
            val rules = LocationRequestFlags(overrideRules?.ignorePolicy ?: false, andSend || overrideRules?.sendMinorChanges == true)
            rules.allowRetrospective = overrideRules?.allowRetrospective ?: false
            // getBestLocation blocks for up to the fastest interval, so it runs on ioScope.
            ioScope.launch {
               reportLocation(getBestLocation(true, Intervals(policy).fastestMillis(), rules.allowRetrospective), rules, true)
            }
         }
      }
   }

   /**
    * After waiting up to the timeout, this sends the best known fix (the fixed location is
    * allowed). It then asks for a fresh reading if neither that fix nor the last request falls
    * within the fastest interval.
    */
   fun sendBestLocation(policyOverrideRules: LocationRequestFlags, timeoutMilliseconds: Long) {
      if (isSendingAllowed(policyOverrideRules.ignorePolicy)) {
         ioScope.launch {
            val location = getBestLocation(false, timeoutMilliseconds, policyOverrideRules.allowRetrospective)
            if (location != null) {
               reportLocation(location, policyOverrideRules, true)
            }

            // Example: with an 18 s fastest interval, a fix 30 s old and a last request 25 s ago,
            // an update is requested.
            if (TimeUtil.elapsedSince(max(location?.time ?: 0L, lastUpdateRequestTime)) > Intervals(currentPolicy()).fastestMillis()) {
               requestLocationUpdate(true)
            }
         }
      }
   }

   /**
    * Non-null stores and persists a fixed location. Null removes it, moves the floor to no earlier
    * than two minutes before now, and forces a fresh update.
    */
   @Synchronized
   fun useFixedLocation(location: Location?): LocationPolicyManager {
      if (location != null) {
         updateFixedLocation(FixedLocation(location))
         PreferenceStore.putString(getContext(), "GpsPolicyFixedLocation", FixedLocation.serialize(location))
         // Applied to the caller's object after the FixedLocation copy and serialization have been
         // made.
         location.time = TimeUtil.nowMillis()
         location.accuracy = 100.0f
      } else {
         PreferenceStore.removeKey(getContext(), "GpsPolicyFixedLocation")
         updateFixedLocation(null)
         updateMinLocationTime(TimeUtil.nowMillis() - 60000L)
         requestLocationUpdate(true, defaultOverrideRules)
      }

      return this
   }

   /**
    * Runs only once, and later calls return at once. It clears listeners and the queue, cancels
    * the watchdog, driver, scopes and timer, and unregisters every callback.
    */
   @Synchronized
   fun stop(context: Context) {
      if (!isRunning.compareAndSet(true, false)) {
         return
      }
      eventDispatcher.clear()
      cancelWatchdog(context)
      pendingLocations.clear()
      locationDriver?.stop(context)
      locationScope.cancel()
      watchdogTimer().shutdown()
      NetworkConnectivityManager.getInstance(context).removeListener(networkListener)
      (CallbackRegistry.getInstance().getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java) as SystemStateRegistrar)
         .unregister("StateChangeEvent", stateChangeListener)
      (CallbackRegistry.getInstance().getOrCreate("ConfigChangeRegistrar", RunnableRegister::class.java) as RunnableRegister)
         .unregister("GpsPolicyConfigsChanged", configChangeListener)
      overrideRegistry.clear()
      // With no transmitter, transmit returns false from now on.
      transmitter = null
      supervisorJob.cancel()
   }

   fun removeLocationListener(listener: LocationListener2) {
      eventDispatcher.removeListener(listener)
   }

   /**
    * Blocks up to the timeout for driver fixes and picks the best of them together with the last
    * received fix. It reports that fix as not real, without overrides, and returns it; an
    * exception gives null.
    */
   fun collectAndReportLocation(timeout: Long): Location? {
      val context = contextRef.get() ?: return null
      var location: Location? = null
      try {
         val locations: List<Location> = locationDriver?.fetchLocations(context, timeout) ?: emptyList()
         var best: Location? = null
         for (candidate in locations + lastReceivedLocation) {
            best = LocationDriver.pickBetter(best, candidate)
         }

         reportLocation(best, LocationRequestFlags(false, false), false)
         location = best
      } catch (e: Exception) {
      }

      return location
   }

   /**
    * Holds at most one entry, the driver's diagnosis.
    */
   fun getLocationRemedies(activityForResolution: Activity): List<LocationRemedy> {
      val remedies: MutableList<LocationRemedy> = ArrayList()
      val remedy = locationDriver?.diagnoseConnection(activityForResolution)
      if (remedy != null) {
         remedies.add(remedy)
      }

      return remedies
   }

   /**
    * Null when no driver exists.
    */
   fun isLocationEnabled(context: Context): Boolean? {
      return locationDriver?.hasFinePermission(context)
   }

   companion object {
      private val singleLocationRequestCode: Int = RequestCodeGenerator.codeFor("1LOC")
      /**
       * Identifies the driver's continuous update request, so configureDriver replaces its own
       * earlier request each time.
       */
      private val continuousRequestCode: Int = RequestCodeGenerator.codeFor("CLOC")

      // Work statuses that keep tracking active even when the fixed location or static level would stop it.
      private val trackedWorkStatuses: Lazy<Set<SystemState.WorkStatus>> = lazy {
         setOf(
            SystemState.WorkStatus.EN_ROUTE,
            SystemState.WorkStatus.PANIC,
            SystemState.WorkStatus.IN_ESCORT,
            SystemState.WorkStatus.ON_SCENE
         )
      }
   }

   /** Reporting intervals derived from a policy's rate: fastest < interval < timeout, in milliseconds. */
   private class Intervals(policyItem: LocationPolicyData.Item?) {
      private val fastest: Long
      private val interval: Long
      private val timeout: Long

      init {
         // Example: a 60 s rate gives 18000, 51000 and 60000 ms; a 10 s rate gives 10000, 12000
         // and 14000, because the floors keep 2 s gaps. No positive rate gives 10 minutes, 20
         // minutes and a timeout outside the watchdog's range.
         val rateSec = policyItem?.getRateSec() ?: -1.0
         if (rateSec > 0.0) {
            val rateMillis = (rateSec * 1000L).toLong()
            fastest = max(30 * rateMillis / 100, 10000L)
            interval = max(85 * rateMillis / 100, fastest + 2000L)
            timeout = max(rateMillis, interval + 2000L)
         } else {
            timeout = 31449600000L
            fastest = 600000L
            interval = 1200000L
         }
      }

      fun timeoutMillis(): Long = timeout

      fun fastestMillis(): Long = fastest

      fun intervalMillis(): Long = interval

      override fun toString(): String {
         return "$fastest < $interval < $timeout"
      }
   }

   internal inner class NetworkListener : NetworkConnectivityManager.NetworkListener {
      override fun networkDown() {
      }

      override fun networkUp() {
         // When connectivity returns, queued fixes are retried as one batch.
         if (!isRunning.get()) {
            return
         }
         locationScope.launch {
            flushPendingLocations()
         }
      }
   }

   private inner class RunnableRegisterImpl : Runnable {
      /**
       * Configuration changes re-run policy selection.
       */
      override fun run() {
         refreshPolicy()
      }
   }

   private inner class StateChangeListenerImpl : StateChangeListener {
      override fun onStateChanged(
         source: Any,
         eventName: String,
         workStatus: SystemState.WorkStatus,
         preparednessLevel: SystemState.PreparednessLevel
      ) {
         // Events raised by this manager itself are ignored.
         if (source !== this@LocationPolicyManager) {
            refreshPolicy()
         }
      }
   }

   /** Fires the watchdog intent unless a newer watchdog request replaced this one. */
   private inner class AlarmTimerTask(private val requestId: Int, private val sendTask: PendingIntent) : TimerTask() {
      override fun run() {
         if (requestId == watchdogRequestId.get()) {
            sendTask.send()
         }
      }
   }

   private class OverrideRegistry {
      private val records = ArrayList<Record>()

      /**
       * Providers are asked in insertion order, and the first non-null override for the mode wins.
       */
      fun find(mode: SettingType): LocationOverrideParams? {
         return records.mapNotNull { it.overrideFunction(mode) }.firstOrNull()
      }

      fun clear() {
         records.clear()
      }

      private data class Record(val overrideFunction: (SettingType) -> LocationOverrideParams?)
   }
}
