/*
 * Turns ConnectivityManager default-network callbacks into a flow of NetworkStatus values. Each
 * collection registers its own callback. Networks reported as available go into a set, and
 * Unavailable is sent when a loss empties that set or the system reports none. Ending the
 * collection unregisters the callback and clears the set.
 */
package org.weltalin.android_sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import org.weltalin.android_sdk.util.log

class NetworkStatusTracker(context: Context, onAvailable: ((Network) -> Unit)? = null) {
    private val connectivityManager = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    /**
     * A single set held by the tracker and used by every collection of networkStatus.
     */
    private val validNetworks = mutableSetOf<Network>()

    val networkStatus: Flow<NetworkStatus> = callbackFlow {
        val networkStatusCallback = object: ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                log("NETWORK AVAILABLE: $network")
                log("NETWORK TYPE: ${getNetworkType(connectivityManager.getNetworkCapabilities(network))}")
                log("IS ACTIVE NETWORK: ${connectivityManager.activeNetwork == network}")
                // The optional hook runs before the network is recorded and Available is sent.
                onAvailable?.invoke(network)
                validNetworks += network
                trySend(NetworkStatus.Available)
            }
            override fun onLost(network: Network) {
                log("NETWORK LOST: $network")
                validNetworks -= network
                // With networks A and B available, losing A leaves {B} and sends nothing, while
                // losing B empties the set and sends Unavailable.
                if (validNetworks.isEmpty()) {
                    trySend(NetworkStatus.Unavailable)
                }
            }
            override fun onUnavailable() {
                log("NETWORK UNAVAILABLE")
                trySend(NetworkStatus.Unavailable)
            }
        }

        connectivityManager.registerDefaultNetworkCallback(networkStatusCallback)

        awaitClose {
            log("IN CLOSE NETWORK STATUS")
            connectivityManager.unregisterNetworkCallback(networkStatusCallback)
            validNetworks.clear()
        }
    }.distinctUntilChanged()
}
