/*
 * Keeps one process-wide connectivity watcher that registers a ConnectivityManager network
 * callback for cellular, Wi-Fi and Ethernet networks as soon as it is built. Each system callback
 * is mapped to a ConnectivityEventType and dispatched through caller to the listeners registered
 * under the NetworkEvent key, as networkUp or networkDown. getInstance must run before listeners
 * can be added. release unregisters the callback and clears the instance, so the next getInstance
 * builds and registers a fresh one.
 */
package com.calvelia.nfresponder.apis.utils.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import app.concurrency.ManagedScope

import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister

class NetworkConnectivityManager private constructor(context: Context) {

    interface NetworkListener {
        fun networkUp()
        fun networkDown()
    }

    private val connectivityManager = context
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val caller = ManagedScope(ManagedScope.factory.create("NetworkConnectivityCaller"))
    private val receiver = ConnectivityReceiver()
    private val dispatcher = NetworkEventDispatcher()
    /**
     * Lazy so that release unregisters the same callback object that init registered.
     */
    private val networkCallbackLazy = lazy { createNetworkCallback() }

    private fun createNetworkCallback(): ConnectivityCallback =
        ConnectivityCallback { state -> onConnectivityChange(state) }

    init {
        obtainNetworkCallback().register(connectivityManager)
    }


    private fun obtainNetworkCallback(): ConnectivityCallback =
        networkCallbackLazy.value

    /**
     * AVAILABLE and WITNESSED_AVAILABLE count as connected; LOST and UNAVAILABLE reach listeners
     * as networkDown.
     */
    private enum class ConnectivityEventType {
        LOST,
        UNAVAILABLE,
        AVAILABLE,
        WITNESSED_AVAILABLE;

        val isConnected: Boolean get() =
            (this == AVAILABLE ||
                    this == WITNESSED_AVAILABLE)
    }

    /**
     * Dispatch is launched on caller rather than run inside the system callback itself.
     */
    private fun onConnectivityChange(networkEvent: ConnectivityEventType) {
        caller.launch {
            dispatcher.notifyNetworkState(networkEvent.isConnected)
        }
    }

    fun addListener(listener: NetworkListener) = apply {
        dispatcher.register("NetworkEvent", listener)
    }

    fun removeListener(listener: NetworkListener) = apply {
        dispatcher.unregister("NetworkEvent", listener)
    }

    /**
     * Returns true at the first network whose capabilities include any of the three transport
     * types; networks with null capabilities are skipped.
     */
    fun hasAvailableNetwork(): Boolean {
        connectivityManager.allNetworks.toList().forEach { network ->
            transportTypes.forEach { transport ->
                if (
                    connectivityManager.getNetworkCapabilities(network)
                        ?.hasTransport(transport) == true
                ) return true
            }
        }
        return false
    }

    /**
     * Runs the scan on caller; only when it finds no matching network does it send
     * WITNESSED_AVAILABLE, which listeners receive as networkUp.
     */
    fun witnessAvailableNetwork() {
        caller.launch {
            if (!hasAvailableNetwork()) {
                onConnectivityChange(ConnectivityEventType.WITNESSED_AVAILABLE)
            }
        }
    }

    companion object {

        private val transportTypes by lazy {
            mutableListOf<Int>().apply {
                add(NetworkCapabilities.TRANSPORT_CELLULAR)
                add(NetworkCapabilities.TRANSPORT_WIFI)
                add(NetworkCapabilities.TRANSPORT_ETHERNET)
            }.toList()
        }

        private var instance: NetworkConnectivityManager? = null

        @Synchronized
        fun peekInstance(): NetworkConnectivityManager? = instance

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): NetworkConnectivityManager {
            if (instance == null) {
                instance = NetworkConnectivityManager(context)
            }
            return instance!!
        }

        @Synchronized
        fun release(context: Context) {
            try {
                instance?.apply {
                    obtainNetworkCallback()
                        .unregister(connectivityManager)
                    context
                        .unregisterReceiver(receiver)
                }
            } catch (ignored: Exception) {
            }
            instance = null
        }
    }

    internal class NetworkEventDispatcher : WeakRegister<NetworkListener>() {
        fun notifyNetworkState(isConnected: Boolean) {
            getCallees("NetworkEvent").forEach {
                if (isConnected) it.networkUp() else it.networkDown()
            }
        }
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {

        /**
         * Only makes sure the singleton exists, creating and registering a new one after a
         * release.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            getInstance(context)
        }
    }

    private class ConnectivityCallback(
        private val callback: (ConnectivityEventType) -> Unit
    ) : ConnectivityManager.NetworkCallback() {

        private val request: NetworkRequest

        /**
         * The request lists the same three transports that hasAvailableNetwork checks.
         */
        init {
            request = NetworkRequest.Builder()
                .apply {
                    for (transport in transportTypes) {
                        addTransportType(transport)
                    }
                }
                .build()
        }

        fun register(connectivityManager: ConnectivityManager) {
            connectivityManager.registerNetworkCallback(request, this)
        }

        fun unregister(connectivityManager: ConnectivityManager?) {
            connectivityManager?.unregisterNetworkCallback(this)
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            callback(ConnectivityEventType.AVAILABLE)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            callback(ConnectivityEventType.LOST)
        }

        override fun onUnavailable() {
            super.onUnavailable()
            callback(ConnectivityEventType.UNAVAILABLE)
        }
    }
}
