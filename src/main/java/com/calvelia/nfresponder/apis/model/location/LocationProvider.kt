package com.calvelia.nfresponder.apis.model.location

import android.content.Context
import android.location.Location
import app.location3.LocationRequest2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gives screens the device position through the shared location request, off the main thread.
 */
class LocationProvider(context: Context) {

    private val appContext = context.applicationContext

    /**
     * The last known fix when there is one, else a fresh fetch.
     * @throws IllegalStateException when no position can be had.
     */
    suspend fun getCurrentLocation(timeoutMs: Long = DEFAULT_TIMEOUT_MS): Location =
        withContext(Dispatchers.IO) {
            LocationRequest2.create(appContext).getCurrentLocation(timeoutMs)
        } ?: throw IllegalStateException("No location available")

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 10_000L
    }
}

/**
 * The current position, or null when there is none.
 */
suspend fun LocationProvider.getLocationOrNull(): Location? =
    try {
        getCurrentLocation()
    } catch (e: IllegalStateException) {
        null
    }
