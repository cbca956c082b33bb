/*
 * Runs location tracking as a foreground service and carries out logout when the location policy
 * calls for it. onCreate builds a LocationPolicyManagerNew whose callback starts a kick-out
 * logout. onStartCommand checks fine-location permission, refreshes the policy and starts a
 * location-type foreground service, and it stops the service if the permission is missing or the
 * foreground start fails. logout notifies the lifecycle registrar, registers a listener for the
 * LOGOUT sequence and then launches that sequence. When the sequence completes, the listener opens
 * the login screen, waits on the shutdown latch and cancels all WorkManager work.
 */
package com.calvelia.nfresponder.apis.service.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleRegistrar
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.sequences.LogoutSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import com.calvelia.nfresponder.apis.model.location.LocationPolicyManagerNew
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import app.concurrency.ManagedScope
import logging.Logger
import androidx.work.WorkManager

class LocationSyncService : Service() {

  /**
   * Has no members, so a bound client gets nothing to call through it.
   */
  inner class LocalBinder : Binder()

  private var locationPolicyManager: LocationPolicyManagerNew? = null
  private val scope: ManagedScope = ManagedScope(ManagedScope.named("LifeCycle"))
  private var binder: IBinder = LocalBinder()

  /**
   * logout ignores the latch this returns, so only the starting notification matters there.
   */
  private fun buildLogoutRequest(state: Bundle): LifeCycleRegistrar.CompletionLatch {
    return LifeCycleShell.getRegistrar().notifyStarting(state)
  }

  /**
   * finishLogout waits on the latch this returns before it cancels work.
   */
  private fun buildShutdownRequest(state: Bundle): LifeCycleRegistrar.CompletionLatch {
    return LifeCycleShell.getRegistrar().notifyShutdownComplete(state)
  }

  /**
   * Creating a channel whose id already exists does not add a second one, so this can run on every
   * start. Low importance, no sound and no vibration keep the notification quiet, and setOngoing
   * keeps it from being swiped away.
   */
  private fun createForegroundNotification(): Notification {
    val channelId = NotificationChannel(
      "my_service_channel", "1",
      NotificationManager.IMPORTANCE_LOW
    )
    channelId.setSound(null, null)
    channelId.enableVibration(false)
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
      channelId
    )
    return Notification.Builder(this, "my_service_channel")
      .setContentTitle(getString(R.string.tv_location_service_title))
      .setContentText(getString(R.string.tv_location_service_description))
      .setSmallIcon(android.R.drawable.ic_menu_info_details).setAutoCancel(false).setOngoing(true)
      .setLocalOnly(true).build()
  }

  /**
   * Always counts as a kick-out, so the login screen gets the kicked-away argument.
   */
  private fun onPolicyLogout(service: LocationSyncService) {
    service.logout(service, true)
  }

  private fun finishLogout(
    service: LocationSyncService,
    byKickOut: Boolean,
    context: Context,
    bundle: Bundle
  ) {
    // The navigation is only posted to the main thread here. Waiting for shutdown comes next, and
    // only after that is all of the app's WorkManager work cancelled.
    service.startLoginScreen(byKickOut, context)
    service.buildShutdownRequest(bundle).await()
    WorkManager.getInstance(context).cancelAllWork()
  }

  private fun startLoginScreen(byKickOut: Boolean, context: Context) {
    launchOnMain {
      try {
        if (byKickOut) {
          Navigators.startLogin(context, "ShowKickedAwayMessage")
        } else {
          Navigators.startLogin(context)
        }
      } catch (e: Exception) {
        // Navigation failures are ignored
      }
    }
  }

  /**
   * The same bundle, holding KickedOut and LogoutReason (empty by default), goes to both the
   * starting notification and the shutdown notification.
   */
  fun logout(context: Context, byKickOut: Boolean, verbatimReason: String = "") {
    val state = Bundle().apply {
      putBoolean("KickedOut", byKickOut)
      putString("LogoutReason", verbatimReason)
    }
    buildLogoutRequest(state)
    // The listener is registered before the sequence is launched, so a sequence that finishes
    // quickly still finds it.
    LifeCycleShell.addCompletionListener(SequenceType.LOGOUT) {
      finishLogout(this, byKickOut, context, state)
    }
    scope.launch {
      LogoutSequence(context, SequenceType.LOGOUT).execute()
    }
  }

  override fun onBind(intent: Intent): IBinder {
    return binder
  }

  override fun onCreate() {
    super.onCreate()
    Logger.log("LocationSyncService.onCreate")
    // The lambda captures this service and is the only route into onPolicyLogout.
    locationPolicyManager = LocationPolicyManagerNew(this) { onPolicyLogout(this) }
  }

  override fun onDestroy() {
    super.onDestroy()
    Logger.log("LocationSyncService.onDestroy")
    // dispose gets the service as context before the reference is dropped, so a second onDestroy
    // does nothing here.
    locationPolicyManager?.dispose(this)
    locationPolicyManager = null
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int
  ): Int {
    Logger.log("LocationSyncService.onStartCommand: intent=$intent, flags=$flags, startId=$startId")
    super.onStartCommand(intent, flags, startId)
    Logger.log("LocationSyncService.onStartCommand: intent=$intent, flags=$flags, startId=$startId")

    // Without fine-location permission the service stops before startForeground. START_NOT_STICKY
    // keeps the system from recreating it.
    if (ContextCompat.checkSelfPermission(
        applicationContext,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      stopSelf()
      Logger.log("LocationSyncService.permission not granted, stopping service")
      return START_NOT_STICKY
    }

    // Tracking starts before the foreground call. If startForeground fails, the error is logged
    // and the service stops itself and returns START_NOT_STICKY.
    locationPolicyManager?.refreshPolicy()
    try {
      // This local flags hides the method parameter and holds the foreground service type, which
      // recent Android versions also require to be declared in the manifest.
      val flags = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
      // ServiceCompat passes the type only on Android versions that support foreground service
      // types.
      ServiceCompat.startForeground(
        this,
        25,
        createForegroundNotification(),
        flags
      )
    } catch (ex: Exception) {
      Logger.logError(ex, "Failed to start foreground service")
      stopSelf()
      return START_NOT_STICKY
    }

    return START_STICKY
  }

  override fun onTimeout(startId: Int, fgsType: Int) {
    // The system calls this when a time-limited foreground service type reaches its limit, and
    // stopSelf ends the service in response.
    super.onTimeout(startId, fgsType)
    Logger.log("LocationSyncService.onTimeout: startId=$startId, fgsType=$fgsType")
    stopSelf()
  }
}
