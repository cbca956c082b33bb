package com.calvelia.nfresponder.apis.service.ptt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.calvelia.nfresponder.apis.R
import logging.Logger

/**
 * Started foreground service that keeps the app running while the user can be reached over
 * push-to-talk, so that incoming transmissions are heard with the app in the background.
 */
class PttService : Service() {

  private fun createForegroundNotification(): Notification {
    // Recreating an existing channel leaves its settings unchanged, so these only apply the first
    // time.
    val channel = NotificationChannel(
      "ptt_service_channel", getString(R.string.pttChannels),
      NotificationManager.IMPORTANCE_LOW
    )
    channel.setSound(null, null)
    channel.enableVibration(false)
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    return Notification.Builder(this, "ptt_service_channel")
      .setContentTitle(getString(R.string.pttChannels))
      .setSmallIcon(android.R.drawable.ic_btn_speak_now).setAutoCancel(false).setOngoing(true)
      .setLocalOnly(true).build()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    super.onStartCommand(intent, flags, startId)
    Logger.log("PttService.onStartCommand: intent=$intent, startId=$startId")
    try {
      startForeground(26, createForegroundNotification())
    } catch (ex: Exception) {
      // Without the foreground state the service cannot keep running, so it stops.
      Logger.logError(ex, "Failed to start PTT foreground service")
      stopSelf()
      return START_NOT_STICKY
    }
    return START_STICKY
  }

  override fun onDestroy() {
    super.onDestroy()
    Logger.log("PttService.onDestroy")
    stopForeground(STOP_FOREGROUND_REMOVE)
  }
}
