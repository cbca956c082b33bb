/*
 * Keeps one process-wide alert state that turns push notifications into sounds. New incidents
 * start a snooze timer that replays a sound until the expiration manager's next expiry passes.
 * High-priority messages start a separate timer that replays while any remain unread. Sounds go to
 * an AlertSoundPlayer held through a weak reference, so nothing plays when no player is set or
 * after it is collected. init must run first for expiration tracking, because the manager is
 * created there, and silenceAndClear is the shared stop path.
 */
package com.calvelia.nfresponder.apis.model.alert_model

import android.content.Context
import app.alertsound.AlertSoundPlayer
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushIncidentBehaviourRules
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import timers.CancellableTimer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.lang.ref.WeakReference
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This class(singleton) manages alerts
 * every new incident gets registered
 * and the alarm becomes active
 * when all incidents expire or ack'ed, the alarm is silenced
 *
 * The model also handles expiration reports callback registration
 */
class AlertModel private constructor() : KoinComponent {

    companion object {
        private val instanceLazy = lazy { AlertModel() }
        val instance: AlertModel get() = instanceLazy.value
    }

    private val notificationsWrapper: NotificationsWrapper by inject()

    private var alarmInterfaceRef: WeakReference<AlertSoundPlayer>? = null
    /**
     * Maps a mission id to the wall-clock time it first alerted; a non-empty map is what marks the
     * incident alarm as running.
     */
    private val incidentFirstSeen = ConcurrentHashMap<Long, Long>()
    private val pendingMessages = ConcurrentSkipListSet<Long>()
    private var lastMessageTime = 0L
    /**
     * Snooze period, 30 s unless setAlarmPeriodSec changes it; the two timers accept different
     * ranges of this value.
     */
    private var alarmPeriodMs = 30_000L
    private val initialized = AtomicBoolean(false)
    private var contextRef: WeakReference<Context>? = null
    private var expirationManager: IncidentExpirationManager? = null
    private var incidentTimer: CancellableTimer? = null
    private var messageTimer: CancellableTimer? = null

    /**
     * SILENCE is turned into stopSound, whereas playAlert passes every type straight to playSound.
     */
    private fun playSound(soundId: AlertSoundType) {
        alarmInterfaceRef?.get()?.let {
            if (soundId != AlertSoundType.SILENCE) {
                it.playSound(soundId)
            } else {
                it.stopSound()
            }
        }
    }

    @Synchronized
    private fun cancelMessageTimer() {
        messageTimer?.cancelTimer()
        messageTimer = null
    }

    private inner class MessageSnoozeTask : TimerTask() {
        private var lastSnoozeTime = 0L
        override fun run() {
            // Example: with one unread message and the last new message 90 minutes ago, 5,400,000
            // ms exceeds 3,600,000 ms, so the timer cancels itself instead of replaying.
            if (pendingMessages.isNotEmpty() && TimeUtil.elapsedSince(lastMessageTime) <= 3_600_000L) {
                playAlert(AlertSoundType.NEW_MESSAGE_SNOOZING)
                lastSnoozeTime = TimeUtil.systemNowMillis()
            } else {
                cancelMessageTimer()
            }
        }
    }

    @Synchronized
    private fun onNewMessage(msgId: Long, alertLevel: Int) {
        // Levels below 1 only play a tone; they are not tracked and start no snooze.
        if (alertLevel < 1) {
            playAlert(AlertSoundType.NEW_MESSAGE)
        } else {
            playAlert(AlertSoundType.NEW_MESSAGE_P1)
            // add returns false for a repeated id, so a duplicate push replays the P1 tone but
            // neither starts a timer nor refreshes lastMessageTime.
            if (pendingMessages.add(msgId)) { //this is actually a new message
                // play a snooze sound periodically as long as we have unread messages
                if (messageTimer?.isActive() != true && alarmPeriodMs in 1..1 * 60 * 60 * 1000L) {
                    // Reached only when no timer is active and the period lies between 1 ms and
                    // one hour; with the default 30,000 ms, the task repeats every 30 s.
                    val t = CancellableTimer()
                    t.schedule(MessageSnoozeTask(), alarmPeriodMs, alarmPeriodMs)
                    messageTimer = t
                }
                lastMessageTime = TimeUtil.systemNowMillis()
            }
        }
    }

    private inner class ExpirationSnoozeTask : TimerTask() {
        override fun run() {
            // With no manager or no pending expiry, the deadline is 0, so the first tick silences
            // everything.
            val nextIncidentExpiry = expirationManager?.getNextExpiry() ?: 0L
            if (System.currentTimeMillis() < nextIncidentExpiry) {
                playSound(AlertSoundType.NEW_INCIDENT_SNOOZING)
            } else {
                silenceAndClear()
            }
        }
    }

    @Synchronized
    private fun onNewIncident(missionId: Long, alertLevel: Int) {
        // Alerts when the mission is new, because putIfAbsent returns null and null != false
        // holds, or when it was first seen under 3 seconds ago; later repeats neither replay nor
        // restart the timer.
        if (incidentFirstSeen.putIfAbsent(missionId, System.currentTimeMillis())?.let {
            TimeUtil.elapsedSecondsSince(it) < 3L
        } != false) {

            playSound(AlertSoundType.fromPriority(alertLevel))
            // restart the snooze timer
            incidentTimer?.cancelTimer()
            incidentTimer = CancellableTimer().apply {
                // Periods from 10 s to 6 h repeat after a first delay one second longer than the
                // period; any other period fires once, so 5,000 ms gives one tick at 6,000 ms and
                // 0 gives one at 2,000 ms.
                when (alarmPeriodMs) {
                    in 10_000L..21_600_000L -> {
                        schedule(ExpirationSnoozeTask(), alarmPeriodMs + 1000, alarmPeriodMs)
                    }
                    else -> {
                        schedule(ExpirationSnoozeTask(), alarmPeriodMs.coerceAtLeast(1000) + 1000)
                    }
                }
            }
        }
    }

    private fun onExpiration(
        whatHappened: IncidentExpirationManager.Event,
        missionId: Long
    ) {
        // Only events other than ALARM_SHOULD_END remove the mission's notification.
        if (whatHappened != IncidentExpirationManager.Event.ALARM_SHOULD_END) {
            notificationsWrapper.cancelMission(missionId)
        }
    }

    fun playAlert(type: AlertSoundType) {
        alarmInterfaceRef?.get()?.playSound(type)
    }

    fun init(context: Context): AlertModel {
        // compareAndSet lets only the first call after construction or reset capture the
        // application context and create an expiration manager.
        if (initialized.compareAndSet(false, true)) {
            contextRef = WeakReference(context.applicationContext)
            expirationManager = IncidentExpirationManager(context)
        }
        return this
    }

    fun onPushNotification(pnData: PNData) {
        when (pnData.tagNumber) {
            102 -> {
                expirationManager?.registerIncident(pnData.missionId, pnData.getTimeLeft())
                // The callback is set again on every such push, each time pointing at this
                // instance's onExpiration.
                expirationManager?.setOnExpired(::onExpiration)
                // The incident is registered for expiry even when the NO_NOTIFICATION rule
                // suppresses its sound.
                if (!PushIncidentBehaviourRules.instance().hasRule(
                        pnData.missionId,
                        PushIncidentBehaviourRules.Rules.NO_NOTIFICATION
                    )
                ) {
                    onNewIncident(pnData.missionId, pnData.priority)
                }
            }
            110,
            310 -> {
                expirationManager?.removeIncident(pnData.missionId)
                // The stop runs first, so INCIDENT_CLOSED is the last sound requested.
                silenceAndClear()
                playAlert(AlertSoundType.INCIDENT_CLOSED)
            }
            120 -> onNewMessage(pnData.testId, pnData.testPriority)
            103,
            104 -> {
                if (pnData.updateType == PNData.UpdateType.MANUAL_STATUS) {
                    silenceAndClear()
                }
                playAlert(AlertSoundType.INCIDENT_UPDATED)
            }
            else -> Unit
        }
    }

    fun setAlarmInterface(alarmInterface: AlertSoundPlayer): AlertModel {
        alarmInterfaceRef = WeakReference(alarmInterface)
        return this
    }

    fun setAlarmPeriodSec(alarmTimePeriodSec: Long) {
        // Converts seconds to milliseconds, so 45 gives 45,000 ms; only timers started afterwards
        // use the new value.
        alarmPeriodMs = alarmTimePeriodSec * 1000
    }

    @Synchronized
    fun reset() {
        // Expires all tracked incidents, drops unread messages and stops both timers, then clears
        // initialized so that the next init builds a new manager.
        expirationManager?.expireAll()
        pendingMessages.clear()
        cancelMessageTimer()
        silenceAndClear()
        initialized.set(false)
    }

    fun removeMessage(msgId: Long) = pendingMessages.remove(msgId)

    /**
     * @return true if the alarm actually silenced
     */
    @Synchronized
    fun silenceAndClear(): Boolean {
        // True means incidents were being alerted; only then are pending expirations cleared, the
        // incident timer cancelled and the player stopped.
        val wasSilenced = incidentFirstSeen.isNotEmpty()
        incidentFirstSeen.clear()
        if (wasSilenced) { //was running
            expirationManager?.clearPending()
            incidentTimer?.cancelTimer()
            incidentTimer = null
            playSound(AlertSoundType.SILENCE)
        }
        return wasSilenced
    }
}
