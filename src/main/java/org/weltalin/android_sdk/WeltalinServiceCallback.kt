package org.weltalin.android_sdk

/**
 * Callback interface for events reported by the Weltalin service.
 */
interface WeltalinServiceCallback {
    /** Reports batch progress: [count] out of [total]. */
    fun onBatchUpdate(count: Int, total: Int)
    /** Called when the service state changes. */
    fun onUpdateServiceState(state: ServiceState)
    /** Called when the service has been bound. */
    fun onBound()
    /** Called when the service has been unbound. */
    fun onUnbound()
    /**
     * Triggered when a new location result is available.
     * @param location The resolved [ForwardLocation] object.
     */
    fun onLocation(location: ForwardLocation)
}
