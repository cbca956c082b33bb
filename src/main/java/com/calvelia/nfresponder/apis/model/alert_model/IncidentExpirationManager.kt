/*
 * Tracks registered incidents until they expire and reports each one through a callback.
 * registerIncident adds the id to the pending set and to the details store, then scheduleNextQuery
 * arms a timer, or submits an immediate job, for the earliest expiration. IncidentQueryTask
 * refreshes the store, classifies each pending incident, fires the callback and drops the id, then
 * reschedules. The chain therefore continues while any pending incident has a future expiration.
 * The default callback ignores events, so setOnExpired belongs before registration.
 */
package com.calvelia.nfresponder.apis.model.alert_model

import android.content.Context
import com.calvelia.nfresponder.apis.model.mission.IncidentDetailsStore
import com.calvelia.nfresponder.apis.model.pushnotifications.PushIncidentBehaviourRules
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.lang.ref.WeakReference
import java.util.TimerTask
import java.util.concurrent.ConcurrentSkipListSet
import kotlinx.coroutines.runBlocking
import app.secure.storage.PreferenceStore
import timers.CancellableTimer
import app.time2.TimeUtil

class IncidentExpirationManager(context : Context) {
    enum class Event {
        ALARM_SHOULD_END,
        EXPIRED,
        DID_NOT_ANSWER
    }

    private var scheduler: CancellableTimer? = CancellableTimer()

    /**
     * Holds the ids still awaiting an event; the query task and removeIncident read and remove ids
     * without holding the monitor.
     */
    private val pendingIncidents = ConcurrentSkipListSet<Long>()
    /**
     * Weakly held, so a collected context only skips the preference cleanup in clearPending.
     */
    private val contextRef = WeakReference(context.applicationContext)
    private var expiredCallback : (Event, Long) -> Unit = { _, _ -> }
    /**
     * Fallback expiry times that getNextExpiry reads when an incident's stored expirationTime is
     * negative.
     */
    private val remainingTimes = hashMapOf<Long, Long>()

    private fun isNoNotificationRule(incidentId : Long) = PushIncidentBehaviourRules.instance().hasRule(incidentId, PushIncidentBehaviourRules.Rules.NO_NOTIFICATION)

    private fun fireExpiredAlarms() {
        // A second pass that catches pending incidents whose expiration is under a second away,
        // calling back before removing each id.
        for (i in IncidentDetailsStore.getAllDetails()
            .filter { pendingIncidents.contains(it.incidentId)
                    && (TimeUtil.remainingSecondsUntil(it.expirationTime) < 1) }) {
            expiredCallback(Event.ALARM_SHOULD_END, i.incidentId)
            pendingIncidents.remove(i.incidentId)
        }
    }

    @Synchronized
    private fun scheduleNextQuery() {
        // The earliest future expiration among pending incidents, as millis from now; it is null
        // when there is none, and then nothing is scheduled.
        val nextTimerMillis = IncidentDetailsStore.getAllDetails()
                .filter { pendingIncidents.contains(it.incidentId) && (it.expirationTime > TimeUtil.systemNowMillis()) }
                .map {it.expirationTime}
                .toList().minOrNull()
            ?.let { TimeUtil.remainingUntil(it)}

        if (nextTimerMillis != null && nextTimerMillis in -31449600000L..10000L) //Due within 10 seconds: run right away
            JobManager.submit { IncidentQueryTask().run() }
        else if (nextTimerMillis != null)
            // Otherwise one timer task is armed for the exact delay, for example 45000 ms for an
            // expiration 45 s away.
            scheduler?.schedule(IncidentQueryTask(), nextTimerMillis)
    }

    /**
     * Returns false and leaves the pending set unchanged when under one second remains, so 0 or -5
     * seconds is rejected.
     */
    fun registerIncident(incidentId : Long, remainingTimeInSec : Long) : Boolean {
        synchronized(this) {
            remainingTimes[incidentId] = TimeUtil.millisAfterSeconds(300)
            if (remainingTimeInSec >= 1) {
                remainingTimes[incidentId] = TimeUtil.millisAfterSeconds(remainingTimeInSec)
                pendingIncidents.add(incidentId)
                IncidentDetailsStore.addDetails(incidentId, remainingTimeInSec)
                scheduleNextQuery()
                return true
            }
        }
        return false
    }

    @Synchronized
    fun clearPending() {
        pendingIncidents.clear()
        val context = contextRef.get() ?: return
        PreferenceStore.removeKey(context, "PENDING_INCS_FOR_EXPIRATION")
    }

    @Synchronized
    fun getNextExpiry() : Long {
        // The minimum expiration over incidents without a no-notification rule, taking
        // remainingTimes and then -1 per incident as fallbacks; the result is -1 when the store is
        // empty.
        return IncidentDetailsStore.getAllDetails()
                .filter { !isNoNotificationRule(it.incidentId) }
                .map { (if (it.expirationTime < 0) null else it.expirationTime)
                    ?: remainingTimes[it.incidentId] ?: -1L }
                    .minOrNull() ?: -1
    }

    fun setOnExpired(onExpired: (Event, Long) -> Unit) {
        expiredCallback = onExpired
    }

    /**
     * Drops the id only; a timer that is already armed still runs and reschedules.
     */
    fun removeIncident(incidentId: Long) {
        pendingIncidents.remove(incidentId)
    }

    @Synchronized
    fun expireAll() {
        // Calls back for every pending id before clearing, and cancels the timer last so no armed
        // task is left.
        pendingIncidents.forEach { i -> expiredCallback(Event.ALARM_SHOULD_END, i) }
        clearPending()
        scheduler?.cancelAll()
    }

    inner class IncidentQueryTask : TimerTask() {
        override fun run() = runBlocking {
            // Blocks this thread until the store refresh finishes, so the classification below
            // sees current statuses.
            IncidentDetailsStore.refreshDetails().join()
            val details = IncidentDetailsStore.getAllDetails().filter {  pendingIncidents.contains(it.incidentId) }

            val expiredAlarms = details.mapNotNull {
                // Order of the branches matters: a no-notification rule wins over everything, and
                // a status in noNotifyKinds expires at once whatever time remains.
                when {
                    isNoNotificationRule(it.incidentId) -> ExpirationItem(it, Event.ALARM_SHOULD_END)
                    it.lastStatusId in noNotifyKinds -> ExpirationItem(it, Event.EXPIRED)
                    it.remainingTimeInSec <= 0 -> ExpirationItem(it, Event.EXPIRED)
                    //Expiration time reached (or within 1 ms)
                    it.expirationTime - TimeUtil.systemNowMillis() in -31449600000L..1 -> {
                        when (it.lastStatusId) {
                            100, 101 ->
                                ExpirationItem(it, Event.ALARM_SHOULD_END)
                            else ->
                                ExpirationItem(it,Event.EXPIRED)
                        }
                    }
                    else -> null
                }
            }
            // The callback runs before removal; once removed, the id no longer matches in
            // fireExpiredAlarms, so this pass does not report it twice.
            for (e in expiredAlarms) {
                expiredCallback(e.event, e.incident.incidentId)
                pendingIncidents.remove(e.incident.incidentId)
            }

            fireExpiredAlarms()
            // Rescheduling last keeps the chain going for incidents that are still pending.
            scheduleNextQuery()
        }
    }

    companion object {
        /**
         * Statuses that make the query task expire an incident at once.
         */
        private val noNotifyKinds = setOf(300, 301, 310, 20)
    }
}
