/*
 * Gathers analytics events posted on the general event bus and fills each with user, organization,
 * location and device details. Each event is then either uploaded at once or stored in a local
 * event database. A repeating task on a dedicated handler thread trims that database when its file
 * passes 1 MB, uploads stored events in batches, deletes them after an accepted upload and reposts
 * itself after 15 minutes. getInstance wires the collaborators and calls start, which must run
 * before onEvent or scheduleSendEvents because both use the handler it creates. The send cycle
 * begins only when scheduleSendEvents is called, and setConnectivity turns uploads off while there
 * is no internet.
 */
package com.pelberen.sdk.services.eventCollecting

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.pelberen.sdk.common.logging.Logger
import com.pelberen.sdk.http.RetrofitManager
import com.pelberen.sdk.models.Connectivity
import com.pelberen.sdk.models.EventBusType
import com.pelberen.sdk.models.eventCollecting.Location
import com.pelberen.sdk.services.contactsService.ContactServiceBase
import com.pelberen.sdk.services.eventCollecting.eventCollectorDb.EventCollectorDbHelper
import app.core2.SettingsStore
import app.device.DeviceInfo
import app.device.PresenceService
import event.EventCollectorEvent
import eventcollector.EventCollectorDao
import app.helpers.EventBusRegistry
import app.helpers.LocationUtils
import app.core2.SettingsManager
import app.device.CachedDeviceInfo
import app.device.PresenceServiceImpl
import app.location2.LocationServiceImpl
import com.pelberen.sdk.services.contactsService.ContactService
import network.ConfigLoader
import kotlin.time.Duration.Companion.minutes
import app.location2.LocationService
import org.slf4j.LoggerFactory
import org.greenrobot.eventbus.Subscribe

class EventCollectingService {

    // === [<---Services--->] ===
    lateinit var context: Context
    lateinit var contactsService: ContactServiceBase
    lateinit var retrofitManager: RetrofitManager
    lateinit var settingsProvider: SettingsStore
    lateinit var loginServiceUtils: DeviceInfo
    lateinit var locationService: LocationService
    lateinit var pelbeRenPresenceService: PresenceService

    /**
     * Set in start. If the event database cannot be obtained it stays null, and every eventDao
     * call then does nothing through the safe calls.
     */
    private var dbHelper: EventCollectorDbHelper? = null

    private var eventDao: EventCollectorDao? = null
    /**
     * Equals 900,000 ms. It is both the first delay from scheduleSendEvents and the gap between
     * later send cycles.
     */
    private val intervalMillis = 15.minutes.inWholeMilliseconds // 15 minutes
    private lateinit var handler: Handler // Handler for scheduling events
    /**
     * Function reference posted to the handler, which lets each send cycle reschedule itself.
     */
    private val sendEventsFunction = ::sendEventsToServer
    /**
     * Runs send cycles and database inserts one at a time, away from the thread that posts the
     * events.
     */
    private val handlerThread = HandlerThread("EventCollectorThread")
    /**
     * Starts as Unknown, which counts as online; only No_Internet stops uploads.
     */
    private var connectivity: Connectivity = Connectivity.Unknown
    /**
     * Lets a small batch wait one cycle: fewer than 10 events are sent only if the previous cycle
     * skipped.
     */
    private var hadEnoughEvents: Boolean = true

    private val logger = LoggerFactory.getLogger("EventCollectingService")

    companion object {
        @Volatile
        private var instance: EventCollectingService? = null

        /**
         * Process-wide instance on the application context, started on first use. The instance
         * is stored before its services are fetched, so a getInstance call made while they are
         * built gets this object instead of a second one.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): EventCollectingService {
            instance?.let { return it }
            val appContext = context.applicationContext
            val service = EventCollectingService()
            instance = service
            service.context = appContext
            service.contactsService = ContactService.getInstance(appContext)
            service.retrofitManager = ConfigLoader.getInstance(appContext)
            service.settingsProvider = SettingsManager.getInstance(appContext)
            service.loginServiceUtils = CachedDeviceInfo.getInstance(appContext)
            service.locationService = LocationServiceImpl.getInstance(appContext)
            service.pelbeRenPresenceService = PresenceServiceImpl.getInstance(appContext)
            service.start()
            return service
        }
    }

    /**
     * Example: a 1,200,000-byte file exceeds 1,048,576 bytes, so every stored event is deleted
     * before the upload step reads them.
     */
    private fun trimDatabaseIfOversized() {
        val dbSize = getDatabaseSize()
        Logger.logDebug(logger,"Database size: $dbSize bytes")
        // Clear database if it exceeds 1 MB
        if (dbSize > 1024 * 1024) {
            Logger.logWarn(logger,"Database size exceeds the memory threshold. Clearing database.")
            eventDao?.deleteAll()
        }
    }

    /**
     * Measures the database file by name; a missing file counts as 0 bytes, so nothing is cleared.
     */
    private fun getDatabaseSize(): Long {
        val dbFile = context.getDatabasePath("EventCollecting.db")
        return if (dbFile.exists()) {
            dbFile.length()
        } else {
            0L
        }
    }

    /**
     * Runs on the handler thread. Suppose hadEnoughEvents is true: 4 stored events are held back
     * and the flag turns false. At the next cycle 6 events are sent because the flag is false, and
     * the flag turns true again. An empty table is always skipped, and the next cycle is posted at
     * the end in every case, offline included.
     */
    private fun sendEventsToServer() {
        trimDatabaseIfOversized()
        val events = eventDao?.getAll()
        if (connectivity != Connectivity.No_Internet) {
            if (events.isNullOrEmpty() || ((events.size < 10) && hadEnoughEvents)) {
                Logger.logDebug(logger,"Not enough events to send")
                hadEnoughEvents = false
            } else {
                Logger.logDebug(logger,"Sending ${events.size} events to server")
                for (event in events) {
                    // Events stored before the user or organization was known get those ids filled
                    // in just before upload.
                    if(event.userId.isNullOrEmpty()) {
                        event.userId = contactsService.getCurrentUser()?.id
                    }
                    if(event.orgId.isNullOrEmpty()) {
                        event.orgId = settingsProvider.accountSettings?.orgId
                    }
                }
                // The upload runs on the handler thread, so the next cycle is timed from when this
                // call returns.
                val response = retrofitManager.uploadEvents(*events.toTypedArray())
                // Rows are deleted only when a response arrives and either reports success or
                // carries no code. Otherwise they stay for the next cycle, while hadEnoughEvents
                // is reset either way.
                if (response != null && (response.succeeded == true || response.code == null)) {
                    eventDao?.deleteAll()
                }
                hadEnoughEvents = true
            }
        }

        // Each run schedules the next, so one scheduleSendEvents call keeps the cycle going. Each
        // further call starts another cycle running alongside it.
        handler.postDelayed({ sendEventsFunction() }, intervalMillis)
    }

    fun start() {
        dbHelper = EventCollectorDbHelper.getDatabase(context)
        eventDao = dbHelper?.getEventDao()

        // The thread must start before its looper is read, and the handler must exist before the
        // bus registration below lets events arrive. Calling start twice throws, because a thread
        // can be started only once.
        handlerThread.start()
        handler = Handler(handlerThread.looper)

        EventBusRegistry.registerFor(this@EventCollectingService, EventBusType.GENERAL)
    }

    @Suppress("unused")
    @Subscribe
    fun onEvent(event: EventCollectorEvent) {
        // With no thread mode given, EventBus calls this on the thread that posted the event.
        val loginMetaData = loginServiceUtils.buildLoginMetaData(context)

        // The presence-sharing location is used by default, replaced by the last notified location
        // when tracking is on and one exists. The default location is used if the result is still
        // null or fails LocationUtils.isValid.
        var location = pelbeRenPresenceService.locationForSharing()
        if (locationService.shouldTrack() && (locationService.lastNotifiedLocation != null)) {
            location = locationService.lastNotifiedLocation

        }
        if (location == null || !LocationUtils.isValid(location)) {
            location = locationService.defaultLocation
        }
        event.eventCollectorData.location = Location(lon = location?.longitude, lat = location?.latitude)


        event.eventCollectorData.userId = contactsService.getCurrentUser()?.id
        event.eventCollectorData.userName = contactsService.getCurrentUser()?.displayName
        // When the event names a destination, its display name is looked up in contacts; an
        // unknown id leaves destinationName null.
        event.eventCollectorData.additionalDetails?.let {
            it.destinationId?.let { destinationId ->
                val destinationDetails = contactsService.getContact(destinationId)
                it.destinationName = destinationDetails?.displayName
            }
        }

        event.eventCollectorData.orgId = settingsProvider.accountSettings?.orgId
        event.eventCollectorData.appVersion = loginMetaData.appVersion
        event.eventCollectorData.networkType = pelbeRenPresenceService.networkType().toString()
        event.eventCollectorData.deviceInfo = loginMetaData.deviceType + " " + loginMetaData.deviceModel
        event.eventCollectorData.osVersion = loginMetaData.deviceType +  " " + loginMetaData.osVersion
        // Immediate events are uploaded on the calling thread and never stored, so a failed upload
        // is not retried. userId and orgId are read again only if still empty.
        if (event.immediateSend) {
            if(event.eventCollectorData.userId.isNullOrEmpty()) {
                event.eventCollectorData.userId = contactsService.getCurrentUser()?.id
            }
            if(event.eventCollectorData.orgId.isNullOrEmpty()) {
                event.eventCollectorData.orgId = settingsProvider.accountSettings?.orgId
            }
            retrofitManager.uploadEvents(event.eventCollectorData)
        } else {
            // Inserts run on the handler thread, so they never overlap a send cycle. An insert
            // that throws is dropped without a log.
            handler.post {
                try {
                    eventDao?.insert(event.eventCollectorData)
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Needs start to have run, since handler is lateinit.
     */
    fun scheduleSendEvents() {
        handler.postDelayed({ sendEventsFunction() }, intervalMillis)
    }

    /**
     * Takes effect at the next send cycle. Events are still collected and stored while offline.
     */
    fun setConnectivity(connectivity: Connectivity) { this.connectivity = connectivity }
}
