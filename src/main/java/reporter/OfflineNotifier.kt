/*
 * Posts offline-report notifications on one app-specific, high-importance channel and plays a
 * short default ringtone with each. The init block creates the channel if it is missing, so it
 * exists before any notify call. Every notification is keyed by jobId: a later call with the same
 * jobId replaces the earlier one, and cancelNotification removes it by that id. The default and
 * alert variants differ only in alarm versus notification sound; the abort variant is ongoing and
 * carries an Abort action that broadcasts to OfflineReportAbortBroadcastReceiver.
 */
package reporter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.presentation.OfflineReportAbortBroadcastReceiver

import androidx.core.os.HandlerCompat

import morse.ScoreEncoder

import util2.StringResolver

// Handles displaying of offline notifications
class OfflineNotifier(private val context: Context) {

    /**
     * This runs before the notificationManager property below is initialized, which is why
     * ensureChannel fetches its own manager instead of using that field.
     */
    init {
        ensureChannel()
    }

    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Plays the default ringtone of the given type and stops it 1000 ms later; if no ringtone
     * resolves, nothing plays and nothing is scheduled.
     */
    private fun playRingtone(ringtoneType: Int) {
        val defaultRingtoneUri = RingtoneManager.getDefaultUri(ringtoneType)
        val ringtone = RingtoneManager.getRingtone(context, defaultRingtoneUri) ?: return
        ringtone.play()
        // The stop is posted to the main looper, so it runs even when this is called from a thread
        // without a looper.
        val handler = HandlerCompat.createAsync(context.mainLooper)
        handler.postDelayed({
            stopRingtone(ringtone)
        }, 1000)
    }

    private fun stopRingtone(ringtone: Ringtone) {
        ringtone.stop()
    }

    private fun ensureChannel() {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannelId = getChannelId()

        // The channel is created only when absent.
        if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
            val notificationChannel =
                NotificationChannel(
                    notificationChannelId,
                    StringResolver.resolve(context, R.string.offline),
                    NotificationManager.IMPORTANCE_HIGH
                )
            // On Android 8 and later the channel's sound wins over setSound on the builders, so
            // with no channel sound the audible cue comes only from playRingtone.
            notificationChannel.setSound(null, null)
            notificationChannel.description = ""
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun getChannelId(): String {
        // The id is derived from the resolved app_name string, so every method here uses the same
        // channel as long as that string resolves the same.
        return StringResolver.resolve(context, R.string.app_name) + "_OfflineNotificationChannel"
    }

    /**
     * Removes the notification for jobId and still plays the alarm ringtone as feedback.
     */
    fun cancelNotification(jobId: Int) {
        notificationManager.cancel(jobId)
        playRingtone(RingtoneManager.TYPE_ALARM)
    }

    fun showDefaultNotification(jobId: Int, icon: Int, title: String, content: String) {
        val notification =
            NotificationCompat.Builder(
                context,
                getChannelId()
            )
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                .setContentTitle(title)
                .setContentText(content)
                .setVibrate(ScoreEncoder().encode(" * * * - - - * * * "))
                .build()

        // Any existing notification with this jobId is cancelled first, so each call posts anew
        // under that id.
        notificationManager.cancel(jobId)
        notificationManager.notify(jobId, notification)
        playRingtone(RingtoneManager.TYPE_ALARM)
    }

    /**
     * Same steps as showDefaultNotification, but the notification sound type is used for both the
     * builder and playRingtone.
     */
    fun showAlertNotification(jobId: Int, icon: Int, title: String, content: String) {
        val notification =
            NotificationCompat.Builder(
                context,
                getChannelId()
            )
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(title)
                .setContentText(content)
                .setVibrate(ScoreEncoder().encode(" * * * - - - * * * "))
                .build()

        notificationManager.cancel(jobId)
        notificationManager.notify(jobId, notification)
        playRingtone(RingtoneManager.TYPE_NOTIFICATION)
    }

    fun showAbortNotification(jobId: Int, smallIcon: Int, title: String, content: String) {
        // This intent has no jobId extra, but it has the same request code and an equal Intent
        // (extras are not compared) as pendingIntent below. Both calls therefore give the same
        // PendingIntent, and FLAG_UPDATE_CURRENT in the second call puts cancelIntent's jobId
        // extra on it, so the Abort action also carries jobId.
        val actionPendingIntent = PendingIntent.getBroadcast(
            context, jobId,
            Intent(
                context,
                OfflineReportAbortBroadcastReceiver::class.java
            ), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Carries the job under the "jobId" extra.
        val cancelIntent = Intent(
            context,
            OfflineReportAbortBroadcastReceiver::class.java
        ).apply { putExtra("jobId", jobId) }

        // Tapping the notification body sends the same broadcast as the Abort action.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                jobId,
                cancelIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        val abortActionBuilder = NotificationCompat.Action.Builder(
            android.R.drawable.ic_delete,
            StringResolver.resolve(context, R.string.abort), actionPendingIntent
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Ongoing with auto-cancel off, the notification stays until it is removed by id, e.g.
        // through cancelNotification(jobId).
        val builder = NotificationCompat.Builder(
            context,
            getChannelId()
        )
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(content)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setAutoCancel(false)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSound(defaultSoundUri)
            .addAction(abortActionBuilder.build())
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        val notification = builder.build()

        // Unlike the other show methods it does not cancel first, so a repeat call with the same
        // jobId updates the notification in place.
        notificationManager.notify(jobId, notification)
        playRingtone(RingtoneManager.TYPE_NOTIFICATION)
    }
}
