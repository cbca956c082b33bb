/*
 * Builds and posts the app's social-distancing notifications on one high-importance channel. Each
 * show method calls createBuilder, which makes sure the channel exists and wraps a
 * NotificationCompat.Builder in the chainable NotificationBuilder. Title, text, priority, icon and
 * any pending intents are set on it before show posts it. Tapping the notification or pressing an
 * action starts ShellService as a foreground service, with an intent carrying a
 * DistancingNotificationActions value. Notifications are posted under string resource ids, so
 * posting again with the same id replaces the earlier notification.
 */
package com.calvelia.nfresponder.apis.features.proximity.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.intent.PendingIntentHelper
import app.location.BackgroundState
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import util2.StringResolver

class DistancingNotifications : KoinComponent {

    /**
     * On Android 8.0 and later, the channel importance set in ensureChannel governs how a
     * notification interrupts; this per-notification priority applies on older versions.
     */
    private enum class Priority(val priority: Int) {
        @Suppress("unused") // Default notification priority as assigned by the OS.
        DEFAULT(NotificationCompat.PRIORITY_DEFAULT),

        @Suppress("unused") // To put an entry at the bottom of the notification drawer.
        LOW(NotificationCompat.PRIORITY_LOW),

        @Suppress("unused") // To put an entry at the bottom of the notification drawer (+ no vibration)
        MIN(NotificationCompat.PRIORITY_MIN),

        @Suppress("unused") // To put an entry at the top of the notification drawer.
        HIGH(NotificationCompat.PRIORITY_HIGH),

        @Suppress("unused") // To put an entry at the top of the notification drawer and show as heads-up.
        MAX(NotificationCompat.PRIORITY_MAX),
    }

    private class NotificationBuilder(private val builder: NotificationCompat.Builder) {

        fun show(context: Context, id: Int) {
            val nm = NotificationManagerCompat.from(context)
            nm.notify(id, builder.build())
        }

        fun setAutoDismiss(autoDismiss: Boolean): NotificationBuilder {
            // A notification that is not dismissed on tap is also made ongoing, so the user cannot
            // swipe it away either.
            builder.setAutoCancel(autoDismiss).setOngoing(!autoDismiss)
            return this
        }

        fun addActions(vararg buttons: ActionButton): NotificationBuilder {
            for (btn in buttons) {
                builder.addAction(btn.icon, btn.caption, btn.pendingIntent)
            }
            return this
        }

        fun setContentIntent(recordPendingIntent: PendingIntent) : NotificationBuilder {
            builder.setContentIntent(recordPendingIntent)
            return this
        }

        fun setMessage(contentText: String): NotificationBuilder {
            // The text is set both as the collapsed content text and as BigTextStyle text, so the
            // full message is visible when the notification is expanded.
            builder.setContentText(contentText).setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            return this
        }

        fun setTitle(contentTitle: String): NotificationBuilder {
            builder.setContentTitle(contentTitle)
            return this
        }

        fun setPriority(priority: Priority): NotificationBuilder {
            builder.setPriority(priority.priority)
            return this
        }

        fun setSmallIcon(@DrawableRes iconRes: Int): NotificationBuilder {
            builder.setSmallIcon(iconRes)
            return this
        }
    }

    private data class ChannelDescriptor(val channel: NotificationChannel, val channelId: String)

    private data class ActionButton(val caption: String, val pendingIntent: PendingIntent, @DrawableRes val icon : Int = 0)

    /**
     * Looks up the channel by an id taken from a string resource, and that id also serves as the
     * channel's visible name. An existing channel is returned unchanged, so the description and
     * importance take effect only when the channel is first created. Both branches return a
     * descriptor.
     */
    private fun ensureChannel(context: Context): ChannelDescriptor? {

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = StringResolver.getString(context, R.string.socialDistancingChannelName)

        val existingChannel = manager.notificationChannels.firstOrNull {
            it.id == channelId
        }
        if (existingChannel != null) {
            return ChannelDescriptor(existingChannel, channelId)
        } else {
            val channelDescription = StringResolver.getString(context, R.string.socialDistancingChannelDescription)

            return NotificationChannel(
                    channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_HIGH).let { channel ->

                channel.description = channelDescription
                manager.createNotificationChannel(channel)

                ChannelDescriptor(channel, channelId)
            }
        }
    }

    private fun createBuilder(context: Context): NotificationBuilder {
        // A missing channel aborts the build with a RuntimeException instead of posting a
        // notification without one.
        val channelDescriptor = ensureChannel(context) ?: throw RuntimeException("Channel issues")
        return NotificationBuilder(NotificationCompat.Builder(context, channelDescriptor.channelId))
    }


    /**
     * The dismiss intent carries socialDistancingChannelRes as its notification id, which is the
     * same id showGeoFenceEntry posts under. It uses the R.string.ignore resource id as its
     * request code.
     */
    private fun buildCancelAction(context: Context) : ActionButton {

        val cancelPendingIntent = PendingIntentHelper.createForegroundService(
                context,
                R.string.ignore,
                buildActionIntent(context, DistancingNotificationActions.DismissNotification(socialDistancingChannelRes)),
                PendingIntent.FLAG_MUTABLE
        )

        return ActionButton(StringResolver.getString(context, R.string.cancel), cancelPendingIntent)
    }

    private fun buildExposedIntent(context: Context) : PendingIntent {
        val actionLabel = "I'm exposed"
        // Request code derived from the sum of the label's character codes.
        val reportId = actionLabel.foldIndexed(0) { _, acc, labelChar ->
            acc + labelChar.code
        }

        // With FLAG_UPDATE_CURRENT, a later call reuses the matching pending intent and refreshes
        // its extras. An explicit mutability flag is required when targeting Android 12 or later.
        return PendingIntentHelper.createForegroundService(
                context,
                reportId,
                buildActionIntent(context, DistancingNotificationActions.ReportExposed(socialDistancingChannelRes)),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * All action intents share this action string and differ only in the extras set by
     * withActionExtras.
     */
    private fun buildActionIntent(context: Context, actions : DistancingNotificationActions): Intent {
        return ShellService.createIntent(context)
                .setAction("com.calvelia.nfresponder.apis.INTERSECTIONS_ACTIONS")
                .withActionExtras(actions)
    }


    /**
     * Gates the two policy notifications, which are posted only when isEnabled returns true.
     */
    private val policySettings by inject<BackgroundState>()
    /**
     * These resource ids double as notification ids. The policy update and policy removed
     * notifications share policyChannelRes, so each replaces the other.
     */
    private val policyChannelRes = R.string.policyChannelDescription
    private val socialDistancingChannelRes = R.string.socialDistancingChannelDescription
    private val movedToPolicyNameRes = R.string.movedToPolicyName

    /**
     * Cancels by id with no tag, so pass the same resource id the notification was posted under.
     */
    fun cancelNotification(context: Context, id: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(id)
    }


    /**
     * Tapping the body fires the report-exposed intent and the single action fires the dismiss
     * intent. A new call replaces any earlier notification posted under
     * socialDistancingChannelRes.
     */
    fun showGeoFenceEntry(context: Context, geoFenceEntryMessage : String) {
        createBuilder(context)
                .setTitle(StringResolver.getString(context, R.string.geoFenceExitNotificationTitle))
                .setMessage(geoFenceEntryMessage)
                .setContentIntent(buildExposedIntent(context))
                .setPriority(Priority.DEFAULT)
                .setAutoDismiss(true)
                .setSmallIcon(R.drawable.running_man_notif)
                .addActions(buildCancelAction(context))
                .show(context, socialDistancingChannelRes)

    }

    fun showPolicyUpdate(context: Context) {

        if (policySettings.isEnabled()) {
            createBuilder(context)
                    .setTitle(StringResolver.getString(context, R.string.titlePolicyUpdate))
                    .setMessage(StringResolver.getString(context, R.string.bodyPolicyUpdate))
                    .setContentIntent(buildExposedIntent(context))
                    .setPriority(Priority.DEFAULT)
                    .setAutoDismiss(true)
                    .setSmallIcon(R.drawable.running_man_notif)
                    .show(context, policyChannelRes)
        }
    }

    /**
     * Unlike showPolicyUpdate, this notification has neither a content intent nor action buttons.
     */
    fun showPolicyRemoved(context: Context) {

        if (policySettings.isEnabled()) {
            createBuilder(context)
                    .setTitle(StringResolver.getString(context, R.string.titlePolicyRemove))
                    .setMessage(StringResolver.getString(context, R.string.bodyPolicyRemoved))
                    .setPriority(Priority.DEFAULT)
                    .setAutoDismiss(true)
                    .setSmallIcon(R.drawable.running_man_notif)
                    .show(context, policyChannelRes)
        }

    }


}
