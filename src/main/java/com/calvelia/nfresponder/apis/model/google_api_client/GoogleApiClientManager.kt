/*
 * Shares one GoogleApiClient with the location API between callers through getOrCreate, and counts
 * users with acquire and release. Connecting happens on a dedicated looper thread as soon as the
 * location permission is granted, again when the network comes up, and again 100 ms after a
 * suspension. Each connection event is passed to every ConnectionCallback added through
 * addCallback. Work handed to whenReady waits in a queue that is emptied once the client connects.
 * The release that brings the count to zero disconnects, stops the thread and clears the
 * singleton, so a later getOrCreate builds a fresh manager.
 */
package com.calvelia.nfresponder.apis.model.google_api_client

import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager.Permission
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.threading.LooperThread
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Singleton access to the GoogleApiClient, reference counted through acquire() and release().
 */
class GoogleApiClientManager private constructor(context: Context) {

  private val apiClient: GoogleApiClient

  private val connectionListener: GoogleApiListener

  /**
   * Coroutines launched on scope run on the IO dispatcher under this job, and disconnect cancels
   * the job.
   */
  private val supervisorJob: CompletableJob = SupervisorJob()

  private val scope: CoroutineScope = CoroutineScope(supervisorJob + Dispatchers.IO)

  /**
   * Reacts only to a LOCATION grant, and then posts a connect attempt to the looper thread.
   */
  private val permissionListener: PermissionManager.PermissionCallback by lazy {
    object : PermissionManager.PermissionCallback {
      override fun onGranted(permission: Permission) {
        if (permission == Permission.LOCATION) {
          looperThread.post(retryTask)
        }
      }

      override fun onDenied(permission: Permission) {}
    }
  }

  /**
   * Work waiting for a connected client; each entry is removed as it is run, so it runs at most
   * once.
   */
  private val pendingCallbacks : ConcurrentLinkedQueue<(GoogleApiClient) -> Unit> by lazy {
    ConcurrentLinkedQueue<(GoogleApiClient) -> Unit>()
  }

  /**
   * Only acquire and release change this count; getOrCreate does not, so every user has to call
   * acquire itself.
   */
  private val refCount = AtomicInteger(0)

  private val callbackRegistry = ConnectionCallbackRegistry()

  private val retryTask = RetryConnectTask()

  /**
   * Connect attempts from init, the permission grant and suspensions are posted to this thread.
   */
  private val looperThread = LooperThread().setName("GoogleApiConnector")

  init {
    this.refCount.set(0)
    this.connectionListener = GoogleApiListener()
    this.apiClient = GoogleApiClient.Builder(context)
      .addConnectionCallbacks(connectionListener)
      .addOnConnectionFailedListener(connectionListener)
      .addApi(LocationServices.API)
      .build()

    // Connect right away if the location permission is granted, otherwise once it gets granted.
    val permissionManager = PermissionManager.getInstance()
    // One path or the other triggers the first connect: right away if the permission is held,
    // otherwise through permissionListener once it is granted.
    if (permissionManager.hasPermission(context, Permission.LOCATION)) {
      looperThread.post(retryTask)
    } else {
      permissionManager.requestPermission(context, Permission.LOCATION, permissionListener)
    }

    // Retry connecting whenever the network comes back up.
    NetworkConnectivityManager.getInstance(context).addListener(retryTask)
  }

  /**
   * Polls until the queue is empty; because poll removes each entry atomically, callers running
   * this at the same time never run the same callback twice.
   */
  private fun drainPendingCallbacks(client: GoogleApiClient) {
    while (true) {
      val next = pendingCallbacks.poll() ?: break
      next.invoke(client)
    }
  }

  @Synchronized
  private fun disconnect() {
    // Cancels coroutines launched on scope, detaches all listeners, disconnects the client, resets
    // the count and stops the looper.
    supervisorJob.cancel()
    NetworkConnectivityManager.peekInstance()?.removeListener(retryTask)
    apiClient.unregisterConnectionCallbacks(connectionListener)
    apiClient.unregisterConnectionFailedListener(connectionListener)
    apiClient.disconnect()
    this.refCount.set(0)
    looperThread.shutdown()
    instance = null
  }

  private inner class GoogleApiListener : GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    override fun onConnected(bundle: Bundle?) {
      callbackRegistry.dispatchConnected(bundle)
      // Connected callbacks are dispatched first, then the queued whenReady work runs on the IO
      // dispatcher.
      scope.launch(Dispatchers.IO) {
        drainPendingCallbacks(apiClient)
      }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
      callbackRegistry.dispatchConnectionFailed(connectionResult)
    }

    override fun onConnectionSuspended(suspendedByReason: Int) {
      // Try to reconnect shortly.
      looperThread.postDelayed(retryTask, 100)
      callbackRegistry.dispatchConnectionSuspended(suspendedByReason)
    }

  }

  /**
   * With two acquires the count is 2; the first release leaves 1, and the second reaches 0 and
   * disconnects.
   */
  fun release() {
    // Only the release that brings the count to exactly 0 drops the permission listener and
    // disconnects.
    if (this.refCount.decrementAndGet() == 0) {
      PermissionManager.getInstance().unregisterCallback(permissionListener)
      disconnect()
    }
    this.refCount.compareAndSet(-1, 0) // in case of it went below
  }

  /**
   * Registers the listener under the three keys the registry's dispatch methods read, and returns
   * this so calls can be chained after acquire.
   */
  fun addCallback(listener: ConnectionCallback): GoogleApiClientManager {
    callbackRegistry.register("OnConnected", listener)
    callbackRegistry.register("OnConnectionSuspended", listener)
    callbackRegistry.register("OnConnectionFailed", listener)
    return this
  }

  /**
   * Returns this so callers can chain it directly after getOrCreate.
   */
  fun acquire(): GoogleApiClientManager {
    this.refCount.incrementAndGet()
    return this
  }

  interface ConnectionCallback {
    fun onConnected(bundle: Bundle?)

    fun onConnectionSuspended(suspendedByReason: Int)

    fun onConnectionFailed(connectionResult: ConnectionResult)
  }

  /**
   * A runnable which (tries once) to re-attach a lost connection.
   */
  private inner class RetryConnectTask : Runnable, NetworkConnectivityManager.NetworkListener {

    /**
     * Does nothing if the client is already connected, so repeated triggers from the network, the
     * permission grant and suspensions do not start extra connects.
     */
    override fun run() {
      // And now reconnect my services
      if (!this@GoogleApiClientManager.apiClient.isConnected) {
        this@GoogleApiClientManager.apiClient.connect()
      }
    }

    /**
     * Runs the connect attempt on the thread that reports the network change, not on the looper
     * thread.
     */
    override fun networkUp() {
      this.run()
    }

    override fun networkDown() {
      // Do nothing, when there is no network we have not much to do!
    }
  }

  /**
   * Callbacks are stored and looked up by the same three string keys that addCallback uses.
   */
  private inner class ConnectionCallbackRegistry : WeakRegister<ConnectionCallback>() {
    fun dispatchConnected(bundle: Bundle?) {
      for (callback in this.getCallees("OnConnected")) {
        callback.onConnected(bundle)
      }
    }

    fun dispatchConnectionFailed(connectionResult: ConnectionResult) {
      for (callback in this.getCallees("OnConnectionFailed")) {
        callback.onConnectionFailed(connectionResult)
      }
    }

    fun dispatchConnectionSuspended(suspendedByReason: Int) {
      for (callback in this.getCallees("OnConnectionSuspended")) {
        callback.onConnectionSuspended(suspendedByReason)
      }
    }
  }

  companion object {

    private var instance: GoogleApiClientManager? = null

    @Synchronized
    fun getOrCreate(context: Context): GoogleApiClientManager {
      // Builds the manager only when none exists, so the context passed to later calls is ignored.
      instance = instance ?: GoogleApiClientManager(context)
      return instance!! // was just set
    }

    /**
     * false when no manager exists.
     */
    fun isConnected(): Boolean = instance?.apiClient?.isConnected ?: false
    // Queues the listener and runs all queued ones right away if the client is connected
    fun whenReady(onReadyListener: (GoogleApiClient) -> Unit) {
      // When the client is not yet connected, the listener waits in the queue until onConnected
      // drains it; when it is connected, the queue is drained on the caller's thread.
      val oneInstance = instance

      // Without a manager the listener is dropped and never called.
      oneInstance ?: return // Nothing to do, no queue anyway
      oneInstance.pendingCallbacks.add(onReadyListener)
      if (isConnected()) {
        oneInstance.drainPendingCallbacks(oneInstance.apiClient)
      }
    }

  }



}
