/*
 * Two-state connectivity signal emitted by NetworkStatusTracker.
 */
package org.weltalin.android_sdk

sealed class NetworkStatus {
    object Available: NetworkStatus()
    object Unavailable: NetworkStatus()
}
