/*
 * Bridges location fixes from WeltalinService into the app's location pipeline. onCreate puts this
 * service in the foreground and binds to WeltalinService. When the binding connects, one callback
 * object is registered, and each non-null location it delivers becomes a LocationDto that is
 * stored in the repository and uploaded on a background coroutine. The organisation, user and
 * device ids come from onStartCommand and are kept in fields that handleLocation reads later.
 * onDestroy clears the registration, unbinds and cancels any uploads still running.
 */
package com.calvelia.nfresponder.apis.service

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.calvelia.nfresponder.apis.features.location.api.model.LocationDto
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import app.device.id.DeviceIdProvider
import device.BatteryLevelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.location.api.LocationRepository
import logging.Logger
import org.koin.android.ext.android.inject
import org.weltalin.android_sdk.ForwardLocation
import org.weltalin.android_sdk.IWeltalinService
import org.weltalin.android_sdk.IWeltalinServiceCallback
import org.weltalin.android_sdk.ServiceState
import org.weltalin.android_sdk.WeltalinService

/**
 * Foreground service that binds to WeltalinService and passes each location it reports into
 * LocationRepository. It can only be started, because onBind refuses every bind.
 */
class WeltalinLocationService : Service(), ServiceConnection {

  private val repository: LocationRepository by inject()
  /**
   * Because of the SupervisorJob, a failing upload coroutine does not cancel the scope or the
   * uploads beside it.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Must be set by onStartCommand before handleLocation reads it.
   */
  private lateinit var deviceId: String
  /**
   * Stays zero until onStartCommand copies the value from ConfigurationStore, and the same holds
   * for userId.
   */
  private var orgId: Long = 0L
  private var userId: Long = 0L
  /**
   * One instance lives as long as the service, so every reconnect registers the same binder
   * object.
   */
  private val callback = LocationCallback2()
  /**
   * Non-null only between onServiceConnected and a disconnect; onDestroy uses it to clear the
   * registration.
   */
  private var weltalinService: IWeltalinService? = null


  companion object {}

  /**
   * Adds the stored ids, the current access token (an empty string when there is none) and the
   * battery level to the fix. The repository is updated at once, and the upload is launched on the
   * IO scope so this returns without waiting for it.
   */
  private fun handleLocation(location: ForwardLocation) {
    Logger.log("Received location: ${location}")
    val lat = location.latitude
    val lng = location.longitude

    // Inside this initializer, location still refers to the ForwardLocation parameter, because the
    // new val takes over the name only after this statement. Bearing and speed become Double and
    // stay null when absent.
    val location = LocationDto(
      orgId,
      userId,
      lat,
      lng,
      false,
      ConfigurationStore.instance.getServerDetails().accessToken ?: "",
      deviceId,
      BatteryLevelProvider.getBatteryLevel(applicationContext),
      false,
      location.timestamp,
      0L,
      0.0,
      location.bearing?.toDouble(),
      location.speed?.toDouble(),
      location.level,
      "Weltalin",
      "Weltalin provider = ${location.provider}"
    )
    repository.updateLocation(location)
    scope.launch { repository.uploadLocation(location) }
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onCreate() {
    super.onCreate()
    startForeground(
      64206,
      NotificationsWrapper.createForegroundNotification(this)
    )
    val intent = Intent(this, WeltalinService::class.java)
    // BIND_AUTO_CREATE starts WeltalinService if it is not running. The callback is registered in
    // onServiceConnected.
    bindService(intent, this, Context.BIND_AUTO_CREATE)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Runs before unbindService while the binder is still held; the safe call skips it when there
    // is no connection.
    weltalinService?.registerCallback(null)
    unbindService(this)
    // Cancelling the scope also cancels uploads that are still running.
    scope.cancel()
  }

  override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
    // asInterface gives the local object when the binder is in this process and a proxy otherwise.
    val service = IWeltalinService.Stub.asInterface(binder)
    service.registerCallback(callback)
    weltalinService = service
  }

  override fun onServiceDisconnected(name: ComponentName?) {
    // The binding stays in place after a disconnect. When WeltalinService comes back,
    // onServiceConnected runs again and registers the callback again.
    weltalinService = null
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Read again on every start, including a sticky restart with a null intent.
    orgId = ConfigurationStore.instance.orgId
    userId = ConfigurationStore.instance.userId
    deviceId = DeviceIdProvider.getDeviceId(applicationContext)
    return START_STICKY
  }

  private inner class LocationCallback2 : IWeltalinServiceCallback.Stub() {
    /**
     * Only receiveLocation does any work; the other callback methods are empty.
     */
    override fun fromService(state: ServiceState?) {
    }

    override fun dbCountUpdate(count: Int, total: Int) {
    }

    override fun videoUploadProgress(
      status: Int,
      bytesUploaded: Long,
      bytesTotal: Long
    ) {
    }

    override fun receiveLocation(location: ForwardLocation?) {
      // Null locations are dropped.
      if (location != null) {
        handleLocation(location)
      }
    }
  }
}
