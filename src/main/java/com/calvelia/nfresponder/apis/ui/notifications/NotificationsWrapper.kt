/*
 * Builds, posts and cancels the app's system notifications: new and updated missions, closed
 * missions and SOS, messages, push-to-talk invitations and channel messages, escort and
 * connectivity reminders. Each show method resolves its texts and builds PendingIntents whose
 * request codes keep one kind of action from overwriting another. It then builds the notification,
 * writes the LED fields through configureLed and posts it under an id, or a tag and id pair, that
 * the matching cancel method reuses. The companion owns channel setup: a process-wide enabled flag
 * lets initChannels delete stale channels and create the general channel once, and a reset re-arms
 * that flag. Mission notifications are keyed by mission id, so a later post for the same mission
 * replaces the earlier one.
 */
package com.calvelia.nfresponder.apis.ui.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.localization.LocalizedStrings
import app.time2.TimeUtil
import util.ifEmpty
import util.ifNullOrEmpty
import zs.AppVersionInfo
import requestcodes.RequestCodeGenerator
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.pushnotifications.IncidentPushData
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData2
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper
import com.calvelia.nfresponder.apis.ui.screens.SplashActivity
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import deps.InjectedService
import morse.ScoreEncoder
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import util2.StringResolver

/**
 * Takes any Context but keeps only its application context for later work. Constructing an
 * instance also runs the channel setup, which does real work only while the companion's enabled
 * flag is set.
 */
class NotificationsWrapper(context: Context) : KoinComponent {
    private val injectedService: InjectedService by inject()
    private val appContext = context.applicationContext

    /**
     * Resolved once, from a boolean resource, when the instance is built. It is the small icon for
     * mission updates, messages, PTT invitations and simple notifications.
     */
    private val icon = getSmallIconRes(context)

    init {
        // Runs before any show method can be called, so the general channel the builders post to
        // is in place. Later instances skip the setup because the flag has already been cleared.
        initChannels(context)
    }

    /**
     * Sets the channels up again after a reset; does nothing while they are in place.
     */
    fun initialise() = initChannels(appContext)

    /**
     * Only the ordinals matter here. Each ordinal fills the top byte of a request code, with
     * entries 0 to 11 in use. Inserting or reordering entries changes the codes of every entry
     * after the change.
     */
    private enum class PendReq {
        VIEW_NEW_MISSION,
        ACCEPT_MISSION,
        EN_ROUTE_MISSION,
        DECLINE_MISSION,
        VIEW_CLOSED_MISSION,
        ACKNOWLEDGE_CLOSED_MISSION,
        DISMISS_NOTIFICATION,
        ACCEPT_CLOSED_SOS,
        REOPEN_CLOSED_SOS,
        ACCEPT_CLOSED_SOS_AND_OPEN_APP,
        VIEW_NEW_MESSAGE, INVITATION_TO_PTT
    }

    /**
     * Only two values change what showMissionUpdate does. UPDATE picks the description text, and
     * NEW adds the three response buttons. NONE and UPDATE_LOCATION both get the location-name
     * text and no buttons.
     */
    enum class IncidentUpdateType {
        NONE, NEW, UPDATE, UPDATE_LOCATION
    }

    //region [ Helpers ]
    // The request kind goes in the top byte, the low 24 bits of the mission id below it
    private fun requestCode(what: PendReq, pnd: PNData): Int {
        // Example: ACCEPT_MISSION (ordinal 1) with mission id 0x12345678 gives 0x01000000 or
        // 0x345678, which is 0x01345678. Two mission ids that agree in their low 24 bits give the
        // same code for the same kind.
        return (what.ordinal shl 24) or (pnd.missionId.toInt() and 0x00FFFFFF)
    }

    //todo change to be more compact
    private fun missionNotificationId(pnd: PNData): Int {
        // Long.toInt keeps the low 32 bits. showNewMission, showMissionUpdate and
        // showClosedMission all post untagged under this id, so each replaces whatever is showing
        // for that mission. cancelMission(Long) uses the same conversion to reach it.
        return pnd.missionId.toInt()
    }

    private fun toNotificationId(testId: Long): Int {
        // Keeps the low 32 bits, so 0x1_0000_0005 becomes 5. The tag from buildMessageTag still
        // keeps such ids apart when posting.
        return testId.toInt()
    }

    private fun buildMessageTag(testId: Long): String {
        // Id 42 gives "Messages42". showNewMessage and cancelMessage both build the tag here,
        // because a tagged notification can only be cancelled with the same tag and id.
        return "Messages$testId"
    }

    /**
     * Wraps a ShellService intent for a notification body or button. With a handler class, the
     * action is the service's wake-up action and the class name goes in WakeyClassExtra. With
     * null, the action is "NullAction" and no extra is set. The id is the request code: equal ids
     * with equal actions share one PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces.
     */
    private fun buildServiceIntent(context: Context, id: Int, handlerClass: Class<out ShellService.WakeyWakeyListener>?): PendingIntent {
        val intent = ShellService.createIntent(context)
                .setAction(if (handlerClass != null) ShellService.wakeUpAction else "NullAction")
        if (handlerClass != null) {
            intent.putExtra("WakeyClassExtra", handlerClass.name)
        }
        return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildAction(context: Context, actionDesc: NotificationSpec.NotificationAction): NotificationCompat.Action {
        // The caption resource id serves twice: it is resolved for the button text and reused as
        // the request code below. Two actions with the same caption therefore share one
        // PendingIntent if both have, or both lack, a handler class.
        val title = StringResolver.resolve(context, actionDesc.caption)
        val intent = buildServiceIntent(context, actionDesc.caption, actionDesc.action)
        return NotificationCompat.Action.Builder(actionDesc.icon, title, intent).build()
    }

    private fun configureLed(notification: android.app.Notification, colourARGB: Int, offMS: Int, onMS: Int) {
        // Writes the legacy LED colour (ARGB) and timing (milliseconds) into the built
        // Notification and adds FLAG_SHOW_LIGHTS. Callers must run it after build() and before
        // notify().
        notification.ledARGB = colourARGB
        notification.ledOffMS = offMS
        notification.ledOnMS = onMS
        notification.flags = notification.flags or android.app.Notification.FLAG_SHOW_LIGHTS
    }

    /**
     * Builds the intent that opens the responder screen for the mission, and also edits the
     * caller's object. A missionId of -1 is replaced by slaIncidentId; otherwise slaIncidentId is
     * set to missionId. Callers that read missionId after this call see the substituted value.
     */
    private fun buildMissionIntent(pnd: PNData): PendingIntent {
        // This is created before the id swap below. For missionId -1, the screen intent therefore
        // gets -1, while IncidentIdExtra and the request code get slaIncidentId.
        val intent = IntentHelper.createScreenIntent(appContext, ScreenNames.RESPONDER, pnd.missionId, fromNotification = true)
        val panelParams = Bundle()
        if (pnd.missionId == -1L) {
            pnd.missionId = pnd.slaIncidentId
        }else{
            pnd.slaIncidentId = pnd.missionId
        }
        panelParams.putLong("OrgIdExtra", pnd.orgId)
        panelParams.putLong("UserIdExtra", pnd.userId)
        panelParams.putLong("IncidentIdExtra", pnd.missionId)
        // The whole payload travels as a nested bundle under PnData. It is written after the swap,
        // so it carries both ids equal.
        panelParams.putBundle("PnData", pnd.toBundle())
        intent.putExtra("FragmentParamsExtra", panelParams)
        // NEW_TASK is needed to start an activity from the application context. SINGLE_TOP lets a
        // screen already on top receive the intent instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // All view intents share the VIEW_NEW_MISSION kind, so only the mission-id bits tell two
        // missions apart.
        return PendingIntent.getActivity(appContext, requestCode(PendReq.VIEW_NEW_MISSION, pnd), intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    //endregion

    //region [ General ]
    fun cancelAll() {
        // The nullable cast makes this a no-op when the service is missing. Otherwise it removes
        // every notification the app posted, tagged or not.
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        nm?.cancelAll()
    }
    //endregion

    //region [ New Mission ]
    fun showNewMission(message: PNData) {
        // Must run before missionNotificationId below, because it may replace a missionId of -1
        // with slaIncidentId.
        val intent = buildMissionIntent(message)
        val title = StringResolver.resolve(appContext, R.string.newIncidentPopupTitle)
        val builder = NotificationCompat.Builder(appContext, notificationChannelId(appContext))
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSmallIcon(R.drawable.missionicon_monochrome)
                .setContentTitle(title)
                .setTicker(StringResolver.resolve(appContext, R.string.newIncidentPopupTitle))
                .setContentIntent(intent)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        @Suppress("DEPRECATION")
        val mode = (appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
        // A normal ringer gives sound and vibration, vibrate mode gives vibration only, and silent
        // mode gives neither. For example, RINGER_MODE_VIBRATE fails playSound but passes the
        // check below.
        val playSound = (mode == AudioManager.RINGER_MODE_NORMAL)
        if (playSound || (mode == AudioManager.RINGER_MODE_VIBRATE)) {
            // ScoreEncoder turns the pattern string into the timing array that setVibrate takes.
            val vibe = ScoreEncoder().encode(" * * * o ")
            builder.setVibrate(vibe)
        }
        if (playSound) {
            // Uses the device's current default notification sound. Other methods here use the
            // RingtoneManager default URI instead.
            builder.setSound(RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_NOTIFICATION))
        }
        val n = builder.build()
        // Warn colour, off for 2000 ms and on for 100 ms.
        configureLed(n, warnColor, 2000, 100)
        nm.notify(missionNotificationId(message), n)
    }
    //endregion

    //region [ Update Mission ]
    // todo fix summary description problem in the notification
    fun showMissionUpdate(message: IncidentPushData, incidentUpdateType: IncidentUpdateType, overrideDescription: String?) {
        // Called first, so message.missionId is already substituted before the three shell intents
        // and the notification id are built.
        val intent = buildMissionIntent(message)
        val shellHelper = NotificationIntentFactory(appContext)
        val acceptIntent = shellHelper.buildShellIntent(NotificationIntentFactory.Type.ACCEPT, message.missionId, fromNotification = true)
        val enrouteIntent = shellHelper.buildShellIntent(NotificationIntentFactory.Type.EN_ROUTE, message.missionId, fromNotification = true)
        val declineIntent = shellHelper.buildShellIntent(NotificationIntentFactory.Type.REJECT, message.missionId, fromNotification = true)

        // For UPDATE the text is the description, or the localized incidentUpdated text when the
        // description is null or empty. Every other type uses the location name, falling back to
        // "N/A". A non-null overrideDescription replaces this text in the body but not in the
        // ticker.
        val mbDefault: String = if (incidentUpdateType == IncidentUpdateType.UPDATE) message.description.ifNullOrEmpty(StringResolver.resolve(appContext, R.string.incidentUpdated)) else message.locationDisplayedName.ifEmpty("N/A")

        val builder = NotificationCompat.Builder(appContext, notificationChannelId(appContext))
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSmallIcon(icon)
                .setContentTitle(NotificationTextFormatter(appContext).buildMessageText(message))
                .setContentText(overrideDescription ?: mbDefault)
                .setTicker(message.missionTitle + " " + mbDefault)
                .setContentIntent(intent)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
        // Only a brand-new incident gets response buttons. Each button uses its own PendReq kind,
        // so the decline, en-route and acknowledge PendingIntents stay separate for the same
        // mission.
        if (incidentUpdateType == IncidentUpdateType.NEW) {
            builder.addAction(R.drawable.ic_outline_thumb_down_24px, StringResolver.resolve(appContext, R.string.declineMission), PendingIntent.getService(appContext, requestCode(PendReq.DECLINE_MISSION, message), declineIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                    .addAction(R.drawable.ic_running_man_in_black_24dp, StringResolver.resolve(appContext, R.string.enRoute), PendingIntent.getService(appContext, requestCode(PendReq.EN_ROUTE_MISSION, message), enrouteIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                    .addAction(R.drawable.ic_outline_thumb_up_24px, StringResolver.resolve(appContext, R.string.acknowledgeMission), PendingIntent.getService(appContext, requestCode(PendReq.ACCEPT_MISSION, message), acceptIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        val nm = ((appContext.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager)
        // Same id showNewMission uses for this mission, so the update replaces the new-mission
        // notification instead of adding a second one.
        val id = missionNotificationId(message)
        val n = builder.build()
        configureLed(n, warnColor, 2000, 100)
        nm.notify(id, n)
    }



    //endregion

    //region [ Closed Mission ]
    fun showClosedMission(message: PNData): NotificationsWrapper {
        val shellHelper = NotificationIntentFactory(appContext)
        //For launching the mission
        val launchIntent: PendingIntent = run {
            // Both intents carry the same type, mission id and payload; only this one is flagged
            // to launch the mission. Their different request codes keep the two PendingIntents
            // from merging.
            val iEcm = shellHelper.buildShellIntent(NotificationIntentFactory.Type.CLOSED_MISSION, message.missionId, fromNotification = true)
            NotificationIntentFactory.putPnData(iEcm, message)
            NotificationIntentFactory.putShouldLaunchMission(iEcm, true)
            PendingIntent.getService(appContext, requestCode(PendReq.VIEW_CLOSED_MISSION, message), iEcm, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        //For dismissing
        val dismissIntent: PendingIntent = run {
            val iEcm2 = shellHelper.buildShellIntent(NotificationIntentFactory.Type.CLOSED_MISSION, message.missionId, fromNotification = true)
            NotificationIntentFactory.putPnData(iEcm2, message)
            // Set as the delete intent below, so it fires when the user swipes the notification
            // away or clears all.
            PendingIntent.getService(appContext, requestCode(PendReq.ACKNOWLEDGE_CLOSED_MISSION, message), iEcm2, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // ABORTED_FROM_INCIDENT and INCIDENT_CLOSED get their own title and template. Any other
        // reason gets the cancelled wording.
        val what = message.getIncidentCancellationReason()
        val title = when (what) {
            PNData.IncidentCancellationReason.ABORTED_FROM_INCIDENT -> StringResolver.resolve(appContext, R.string.abortedFromIncident)
            PNData.IncidentCancellationReason.INCIDENT_CLOSED -> StringResolver.resolve(appContext, R.string.incidentClosed)
            else -> StringResolver.resolve(appContext, R.string.incidentCancelled)
        }
        val fmt = when (what) {
            PNData.IncidentCancellationReason.ABORTED_FROM_INCIDENT -> StringResolver.resolve(appContext, R.string.abortedFromIncidentForMissionX)
            PNData.IncidentCancellationReason.INCIDENT_CLOSED -> StringResolver.resolve(appContext, R.string.incidentXClosed)
            else -> StringResolver.resolve(appContext, R.string.incidentXCancelled)
        }
        // Fills the localized template with the mission id as its only argument. The ticker below
        // appends the same id to the title.
        val msg = String.format(fmt, message.missionId)
        val ticker = "$title ${message.missionId}"
        val b = NotificationCompat.Builder(appContext, notificationChannelId(appContext))
                .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setTicker(ticker)
                .setDeleteIntent(dismissIntent)
                .setContentIntent(launchIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
        val nm = (appContext.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager
        // Posts under the mission's id, replacing any new-mission or update notification still
        // showing for it.
        val id = missionNotificationId(message)
        val n = b.build()
        // okColor, off for 3000 ms and on for 300 ms.
        configureLed(n, okColor, 3000, 300)
        nm.notify(id, n)

        return this
    }
    //endregion

    //region [ Back To Online ]
    private fun cancelNotification(informationText: Int) {
        // Must use the same pair showOnlineNotification posts with: the resolved text as tag and
        // -0xff as id.
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(StringResolver.resolve(appContext, informationText), -0xff)
    }

    /**
     * Shared by the active-location and back-to-online reminders. The tag is the resolved
     * informationText and the id is fixed, so each text has one slot. Showing it again replaces
     * it, and the two reminders can be visible side by side.
     */
    private fun showOnlineNotification(icon_id: Int, largeIcon_id: Int, informationText: Int) {
        val channelId = notificationChannelId(appContext)
        val title = StringResolver.resolve(appContext, R.string.app_name)

        val b = NotificationCompat.Builder(appContext, channelId)
                .setSmallIcon(icon_id)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLargeIcon(BitmapFactory.decodeResource(appContext.resources, largeIcon_id))
                .setContentIntent(createLaunchPendingIntent(appContext))
                .setContentTitle(title)
                .setContentText(StringResolver.resolve(appContext, informationText))
        val n = b.build()
        configureLed(n, alertColor, 5000, 100)
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(StringResolver.resolve(appContext, informationText), -0xff, n)
    }
    /**
     * Only posts. updateBackToOnline(true) cancels the backToOnline tag, not this one, so this
     * reminder goes away by tap (auto-cancel), cancelAll or a reset.
     */
    fun showActiveLocation() {
        val icon_id = R.drawable.ic_back_to_online
        val largeIcon_id = R.drawable.location_green
        showOnlineNotification(icon_id, largeIcon_id, R.string.backToActiveLocation)
    }

    /**
     * true cancels the back-to-online reminder; false shows or replaces it.
     */
    fun updateBackToOnline(actuallyClear: Boolean) {
        if (actuallyClear) {
            cancelNotification(R.string.backToOnline)
        } else {
            showOnlineNotification(R.drawable.ic_back_to_online, R.drawable.tab_oncall_img, R.string.backToOnline)
        }
    }
    //endregion

    //region [ SOS ]
    fun showClosedSos(message: PNData): NotificationsWrapper {
        val shellHelper = NotificationIntentFactory(appContext)
        // Fires when the body is tapped. It carries the launch-mission flag as well as the
        // payload.
        val iStack = shellHelper.buildShellIntent(NotificationIntentFactory.Type.CLICK_CLOSED_SOS, message.missionId, fromNotification = true)
                .also { intent ->
                    NotificationIntentFactory.putShouldLaunchMission(intent, true)
                    NotificationIntentFactory.putPnData(intent, message)
                }
        val acceptMissionPI = PendingIntent.getService(appContext, requestCode(
                PendReq.ACCEPT_CLOSED_SOS_AND_OPEN_APP, message), iStack, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        //Mark SOS as solved
        val iSolveProb = shellHelper.buildShellIntent(NotificationIntentFactory.Type.CLICK_CLOSED_SOS, message.missionId, fromNotification = true)
                .also { intent ->
                    NotificationIntentFactory.putPnData(intent, message)
                }
        // Shared by the Confirm button and the delete intent, so swiping the notification away
        // sends the same intent as confirming.
        val acceptPI = PendingIntent.getService(appContext, requestCode(PendReq.ACCEPT_CLOSED_SOS, message), iSolveProb, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        //Re-open SOS
        val iOpenProb = shellHelper.buildShellIntent(NotificationIntentFactory.Type.REOPEN_CLOSED_SOS, message.missionId, fromNotification = true)
                .also { intent ->
                    NotificationIntentFactory.putPnData(intent, message)
                }
        // Uses a different intent type as well as its own request code.
        val reopenPI = PendingIntent.getService(appContext, requestCode(PendReq.REOPEN_CLOSED_SOS, message), iOpenProb, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val t_content = StringResolver.resolve(appContext, R.string.sos_cancelled)
        val d_content = StringResolver.resolve(appContext, R.string.server_stopped_sos_renew)
        val builder = NotificationCompat.Builder(appContext, notificationChannelId(appContext))
                .setSmallIcon(R.drawable.ic_warning_white_48dp)
                .setContentTitle(t_content)
                .setContentText(d_content)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setTicker(StringResolver.resolve(appContext, R.string.sos_cancelled))
                .setSound(defaultUri)
                .addAction(NotificationCompat.Action(R.drawable.ic_done_white_24dp, StringResolver.resolve(appContext, R.string.confirm), acceptPI))
                .addAction(NotificationCompat.Action(R.drawable.ic_add_alert_white_24dp, StringResolver.resolve(appContext, R.string.reactivate), reopenPI))
                .setDeleteIntent(acceptPI)
                .setContentIntent(acceptMissionPI)
                .setPriority(NotificationCompat.PRIORITY_MAX)

        val nm = ((appContext.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager)
        val notification = builder.build()
        configureLed(notification, okColor, 3000, 300)
        // Fixed id shared with cancelSos and cancelSosNotification. A new closed-SOS notification
        // replaces the previous one, whichever mission it concerns.
        nm.notify(5264645, notification)
        return this
    }

    /**
     * Posts with the warning text as tag and -0xff as id, so repeated warnings replace each other.
     */
    fun showSlaOverWarning() {
        val channelId = notificationChannelId(appContext)

        val b = NotificationCompat.Builder(appContext, channelId)
                .setSmallIcon(R.drawable.ic_notifications_active_white_48px)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(createLaunchPendingIntent(appContext))
                .setContentTitle(StringResolver.resolve(appContext, R.string.slaOverWarningTitle))
                .setContentText(StringResolver.resolve(appContext, R.string.slaOverWarningText))
        val n = b.build()
        configureLed(n, alertColor, 5000, 100)
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(StringResolver.resolve(appContext, R.string.slaOverWarningText), -0xff, n)
    }

    /**
     * Cancels the fixed closed-SOS id and returns this for chaining.
     */
    fun cancelSos(): NotificationsWrapper {
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(5264645)
        return this
    }
    //endregion

    //region [ Messages ]
    fun showNewMessage(message: IncidentPushData) {
        // Opens the messages screen with id 0. The message itself is named by TestMessageIdExtra,
        // alongside the org and user ids.
        val openIntent: PendingIntent = run {
            val intent = IntentHelper.createScreenIntent(appContext, ScreenNames.MESSAGES, 0, true)
            val panelParams = Bundle()
            panelParams.putLong("OrgIdExtra", message.orgId)
            panelParams.putLong("UserIdExtra", message.userId)
            panelParams.putLong("TestMessageIdExtra", message.testId)
            intent.putExtra("FragmentParamsExtra", panelParams)

            // Same layout as requestCode but keyed by message id. VIEW_NEW_MESSAGE is ordinal 10,
            // so message id 5 gives 0x0A000000 or 5, which is 0x0A000005.
            val reqCode = (PendReq.VIEW_NEW_MESSAGE.ordinal shl 24) or (toNotificationId(message.testId) and 0x00FFFFFF)
            PendingIntent.getActivity(appContext, reqCode, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // A null or blank title falls back to the app name, and a null or blank body to the
        // newMessageArrived text.
        val title = if (message.missionTitle.isNullOrBlank()) StringResolver.resolve(appContext, R.string.app_name) else message.missionTitle
        val text = if (message.description.isNullOrBlank()) StringResolver.resolve(appContext, R.string.newMessageArrived) else message.description
        val b = NotificationCompat.Builder(appContext, notificationChannelId(appContext))
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setTicker(StringResolver.resolve(appContext, R.string.newMessageArrived))
                .setContentIntent(openIntent)
                .setGroup(MESSAGE_GROUP)
                .setPriority(NotificationCompat.PRIORITY_MAX)
        val nm = ((appContext.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager)
        val id = toNotificationId(message.testId)
        val n = b.build()
        configureLed(n, infoColor, 5000, 100)
        nm.notify(buildMessageTag(message.testId), id, n) //must be the same tag as in cancelMessage or the notification won't be cancelled
    }

    /**
     * Rebuilds the tag and the truncated id that showNewMessage posted with.
     */
    fun cancelMessage(testId: Long) {
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(buildMessageTag(testId), toNotificationId(testId))
    }
    //endregion

    //region [ Cancellation / Escort ]
    fun cancelMission(missionId: Long): NotificationsWrapper {
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(missionId.toInt())
        return this
    }

    /**
     * With show true, posts or replaces the escort reminder; with false, cancels it. Both paths
     * use the resolved makeSureYouCancelEscort text as tag and escortId as id. A null descriptor
     * gives a body tap that starts ShellService with "NullAction" and no buttons.
     */
    fun showEscort(show: Boolean, descriptor: NotificationSpec?) {
        if (show) {
            val channelId = notificationChannelId(appContext)
            val title = StringResolver.resolve(appContext, R.string.app_name)
            val message = StringResolver.resolve(appContext, R.string.makeSureYouCancelEscort)
            val builder = NotificationCompat.Builder(appContext, channelId)
                    .setSmallIcon(R.drawable.ic_notifications_active_white_48px)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .setVibrate(ScoreEncoder().encode(" * * * - - - * * * "))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(buildServiceIntent(appContext, R.string.makeSureYouCancelEscort, descriptor?.bodyClick))
                    .setContentTitle(title)
                    .setContentText(message)
            // One button per descriptor action, added in list order.
            descriptor?.actions?.forEach { a ->
                builder.addAction(buildAction(appContext, a))
            }
            val n = builder.build()
            configureLed(n, alertColor, 5000, 100)
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(StringResolver.resolve(appContext, R.string.makeSureYouCancelEscort), escortId, n)
        } else {
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(StringResolver.resolve(appContext, R.string.makeSureYouCancelEscort), escortId)
        }
    }
    //endregion

    //region [ PTT ]
    fun showPttInvitation(message: PNData2): NotificationsWrapper {
        val channelId = notificationChannelId(appContext)
        val title = LocalizedStrings.getStringFromContext(R.string.app_name)
        val msgBody = LocalizedStrings.getStringFromContext(R.string.pttNotifYouWhereInvitedToAChatGroup, message.pttGroupName)
        val text = LocalizedStrings.getStringFromContext(R.string.pttNotifInviationToChatGroup)
        // Request kind in the top byte, low 16 bits of the current time below it; also used as the notification id
        val id = (PendReq.INVITATION_TO_PTT.ordinal shl 24) or (TimeUtil.systemNowMillis().toInt() and 0xffff)
        val openIntent: PendingIntent = run {
            val intent = IntentHelper.createScreenIntent(appContext, ScreenNames.PTT, 0, true)
            val panelParams = Bundle()
            panelParams.putLong("OrgIdExtra", message.organizationId.toLong())
            // The user id comes from the configuration store, not from the payload.
            panelParams.putLong("UserIdExtra", ConfigurationStore.instance.userId)
            panelParams.putBundle("PttInvitationExtra", message.toBundle())

            intent.putExtra("FragmentParamsExtra", panelParams)
            // CLEAR_TOP brings an existing screen for this intent to the top and finishes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            PendingIntent.getActivity(appContext, id, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val b = NotificationCompat.Builder(appContext, channelId)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(msgBody)
                .setTicker(text)
                .setContentIntent(openIntent)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
        val n = b.build()
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        configureLed(n, warnColor, 2000, 100)
        nm.notify(id, n)
        return this
    }
    //endregion

    //region [ Legacy ]
    /**
     * A more compact way to build and show a notification
     * @param titleText - notification's Text of Title
     * @param bodyText - notification's Text of Body
     * @param dismiss - indicate to dismiss the notification instead of showing it
     */
    fun showSimpleNotification(titleText: String, bodyText: String, dismiss: Boolean = false) {
        val id = RequestCodeGenerator.codeForKey("UNIT")
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (dismiss){
            nm.cancel(id)
            return
        }

        val openIntent: PendingIntent = run {
            val intent = IntentHelper.createScreenIntent(appContext, ScreenNames.DASHBOARD, 0, true)
            // Fixed request code 1, so each call reuses and refreshes the same PendingIntent.
            PendingIntent.getActivity(appContext, 1, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val b = NotificationCompat.Builder(appContext, notificationChannelId(appContext))
                .setSmallIcon(icon)
                .setContentTitle(titleText)
                .setContentText(bodyText)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setTicker(titleText)
                .setContentIntent(openIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
        val n = b.build()
        configureLed(n, warnColor, 2000, 100)
        nm.notify(id, n)
    }
    //endregion

    //region [ PTT Channelsupport ]
    enum class VLMessageKind { VOICE, TEXT }

    /**
     * Shows a PTT channel message as a group summary notification
     */
    fun showPttMessage(channel: Channel, specificMessage: String?, kind: VLMessageKind, soundUri: Uri?) {
        // Must come before posting. The PTT channel is created on first use with this call's
        // soundUri. The channel is only created when absent, so later soundUri values have no
        // effect.
        createPttChannel(appContext, soundUri)
        val nIntent = NotificationIntentFactory(appContext).buildChannelIntent(channel, kind == VLMessageKind.TEXT)
        val desc = when (kind) {
            VLMessageKind.VOICE -> {
                NotificationDesc(nIntent, StringResolver.resolve(appContext, R.string.pttVoiceMessageFromGroup), R.drawable.ic_message_megaphone_white)
            }
            VLMessageKind.TEXT -> {
                NotificationDesc(nIntent, specificMessage.ifNullOrEmpty(StringResolver.resolve(appContext, R.string.pttMessageFromGroup)), R.drawable.ic_chat_bubble_outline_white)
            }
        }

        // desc.intent is the same object as nIntent. These flags replace any that
        // buildChannelIntent set, and they reach the PendingIntent made below.
        desc.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // One id per channel entity, so a newer message from the same channel replaces the older
        // one. The id is also the request code.
        val nNotificationId = RequestCodeGenerator.codeFor(channel.entityId.toString())
        val deleteIntent2 = PendingIntent.getActivity(appContext, nNotificationId, nIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(appContext, pttChannelId(appContext))
                .setSmallIcon(desc.icon)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setStyle(NotificationCompat.BigTextStyle().bigText(desc.title))
                .setGroupSummary(true)
                .setVibrate(ScoreEncoder().encode(" * * "))
                .setContentIntent(deleteIntent2)
                .setContentTitle(channel.channelName)
                .setContentText(desc.title)
                .setGroup(channel.channelName + kind.name)
        val n = builder.build()
        configureLed(n, alertColor, 5000, 100)
        val nm = NotificationManagerCompat.from(appContext)
        // Posts only when POST_NOTIFICATIONS is granted; otherwise the method ends without showing
        // anything.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            nm.notify(nNotificationId, n)
        }
    }
    //endregion

    //region [ SimpleNotification ]
    /**
     * A more compact way to build and show a notification
     */
    @Deprecated("")
    fun showLegacyNotification(subject: String, body: String, channel: Int) {
        val channelId = notificationChannelId(appContext)
        val msg = Html.fromHtml(body)
        val b = NotificationCompat.Builder(appContext, channelId)
                .setSmallIcon(R.drawable.ic_notifications_active_white_48px)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(createLaunchPendingIntent(appContext))
                .setContentTitle(subject)
                .setContentText(msg)
        val n = b.build()
        configureLed(n, alertColor, 5000, 100)
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(StringResolver.resolve(appContext, channel), -0xff, n)
    }
    //endregion

    companion object {
        /**
         * Used only by cancelKickNotification.
         */
        private val kickId = RequestCodeGenerator.codeForKey("KICK")
        /**
         * showEscort pairs this id with the same tag when showing and when cancelling.
         */
        private val escortId = RequestCodeGenerator.codeForKey("ESCO")
        /**
         * LED colours in ARGB. infoColor alone has a half-transparent alpha of 0x80.
         */
        private val warnColor = Color.argb(0xff, 0xff, 0x80, 0x20)
        private val okColor = Color.argb(0xff, 0x30, 0xff, 0x00)
        private val infoColor = Color.argb(0x80, 0x40, 0x40, 0xff)
        private val alertColor = Color.argb(0xff, 0xff, 0x80, 0x80)
        private const val MESSAGE_GROUP = "Messages"

        /**
         * Process-wide, because it lives in the companion; true means the channels still need
         * setting up. initChannels clears it after one setup, and clearAllNotificationsNow sets it
         * again so the next initChannels call redoes the work.
         */
        private var enabled = true

        /**
         * Reuses the channel if present; otherwise makes a low-importance one named after the app
         * with an "_FG" suffix. Either way, it is silenced and badge-less before being registered.
         */
        private fun createForegroundChannel(context: Context) {
            with(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
                val id = ongoingChannelId(context)
                var channel = getNotificationChannel(id)
                if (channel == null) {
                    channel = NotificationChannel(id, StringResolver.resolve(context, R.string.app_name) + "_FG", NotificationManager.IMPORTANCE_LOW)
                }
                channel.setSound(null, null)
                channel.setShowBadge(false)
                channel.description = "Foreground service notification"
                createNotificationChannel(channel)
                channel.importance = NotificationManager.IMPORTANCE_LOW
            }
        }

        /**
         * Creates the channel only when absent, so an existing channel and any changes the user
         * made to it are left alone. On Android 8 and later, this channel's settings (high
         * importance, no sound) take precedence over the sound and vibration set through the
         * builders.
         */
        private fun createGeneralChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val id = notificationChannelId(context)
            if (nm.getNotificationChannel(id) == null) {
                val title = StringResolver.resolve(context, R.string.notificationsChannelName)
                val channel = NotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH)
                channel.setSound(null, null)
                channel.description = ""
                nm.createNotificationChannel(channel)
            }
        }

        /**
         * Creates the channel only when absent, so the sound and audio attributes are fixed by the
         * first call.
         */
        private fun createPttChannel(context: Context, soundUri: Uri?) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val id = pttChannelId(context)
            if (nm.getNotificationChannel(id) == null) {
                val title = StringResolver.resolve(context, R.string.pttNotificationsChannelName)
                val channel = NotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH)
                channel.setSound(soundUri, AudioAttributes.Builder().setLegacyStreamType(5).build())
                channel.description = ""
                nm.createNotificationChannel(channel)

            }
        }

        /**
         * Removes every channel except the life-cycle one, including the general, ongoing and PTT
         * channels, so callers must recreate what they need afterwards. Each deletion's Throwable
         * is caught and dropped, so one failing channel does not stop the rest.
         */
        private fun deleteOldChannels(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            //delete any channel but the life cycle one
            nm.notificationChannels.filter { it.id != lifeCycleChannelId(context) }.forEach {
                try {
                    nm.deleteNotificationChannel(it.id)
                } catch (e: Throwable) {
                }
            }
        }

        /**
         * Ongoing, never auto-cancelled and alerting only once, so reposting it makes no sound.
         * Debug builds get a separate small icon.
         */
        private fun buildForegroundNotification(context: Context): android.app.Notification {
            val pendingIntent = createLaunchPendingIntent(context)

            val appName = StringResolver.resolve(context, R.string.app_name)

            val channelId = ongoingChannelId(context)
            val ongoingNotificationText = StringResolver.resolve(context, R.string.tapToOpenTheApp)
            val iconID = if (AppVersionInfo.isDebugBuild()) R.drawable.running_bug_notif else getSmallIconRes(context)

           val builder = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(iconID)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(appName)
                    .setContentText(ongoingNotificationText)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
            return builder.build()
        }

        /**
         * Opens the splash screen. Every caller passes request code -0xff with an equal intent, so
         * all of them share one PendingIntent.
         */
        private fun createLaunchPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context.applicationContext, SplashActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return PendingIntent.getActivity(context, -0xff, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }


        /**
         * Channel ids are the resolved app name plus a fixed suffix: an app name "Resp" gives
         * "Resp_LifeCycleChannel". A different resolved name yields different ids, and
         * deleteOldChannels then removes any channel that is not the current life-cycle one.
         */
        private fun lifeCycleChannelId(context: Context): String {
            return StringResolver.resolve(context, R.string.app_name) + "_LifeCycleChannel"
        }

        private fun notificationChannelId(context: Context): String {
            return StringResolver.resolve(context, R.string.app_name) + "_NotificationChannel"
        }

        private fun getSmallIconRes(context: Context): Int {
            // Picks the alternative logo when the useAlternativeNotificationId boolean resource is
            // true, otherwise the running-man icon.
            return if (context.resources.getBoolean(R.bool.useAlternativeNotificationId)) R.drawable.wl_app_logo_notif else R.drawable.running_man_notif
        }

        private fun ongoingChannelId(context: Context): String {
            return StringResolver.resolve(context, R.string.app_name) + "_OngoingChannel"
        }

        private fun pttChannelId(context: Context): String {
            return StringResolver.resolve(context, R.string.app_name) + "_PttChannel"
        }

        /**
         * Cancels everything, deletes all channels but the life-cycle one and re-arms the enabled
         * flag. The general channel is not recreated here; that happens on the next initChannels
         * call, for example from a new wrapper or from onActivityCreated.
         */
        private fun clearAllNotificationsNow(context: Context) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancelAll()
            deleteOldChannels(context)
            enabled = true
        }

        /**
         * The body runs once per arming of the enabled flag. The first call deletes old channels
         * and creates the general one; later calls do nothing until clearAllNotificationsNow
         * re-arms the flag.
         */
        private fun initChannels(context: Context) {
            if (enabled) {
                deleteOldChannels(context)
                createGeneralChannel(context)
                enabled = false
            }
        }


        /**
         * A null context is ignored. Otherwise the clearing is handed to JobManager.runMain.
         */
        fun resetNotifications(context: Context?) {
            if (context == null) return
            JobManager.runMain {
                clearAllNotificationsNow(context)
            }
        }

        /**
         * Makes sure the notification channels exist once an activity that may post is created.
         */
        fun onActivityCreated(context: Context) = initChannels(context)

        /**
         * Sets the notification channels up during the setup sequence.
         */
        fun createChannels(context: Context) = initChannels(context)

        /**
         * On logout: removes every notification shown, mission ones included, and lets the
         * channels be set up again on the next start.
         */
        fun cancelMission(context: Context) = resetNotifications(context)

        /**
         * Cancels the untagged notification under kickId.
         */
        fun cancelKickNotification(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(kickId)
        }

        /**
         * Same fixed id as showClosedSos and cancelSos, usable without a wrapper instance.
         */
        fun cancelSosNotification(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(5264645)
        }

        /**
         * Order matters. initChannels may delete every channel but the life-cycle one, the ongoing
         * channel included. The foreground channel is therefore created after it and before
         * building the notification that names that channel.
         */
        fun createForegroundNotification(context: Context): android.app.Notification {
            initChannels(context)
            createForegroundChannel(context)
            return buildForegroundNotification(context)
        }
    }

}
