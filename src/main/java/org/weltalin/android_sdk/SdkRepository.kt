/*
 * Keeps API key registrations and server locations in the local database, gets the device position
 * from the fused location provider, and fetches server locations over REST. registerDevice and
 * getLocations share the companion retry policy. Each failure other than cancellation is reported
 * to the policy, which either stops and rethrows or lets the loop run again, at once or after a
 * delay. registerDevice produces the KeyInfo whose deviceId and targets the location calls need.
 * Locations fetched while online are stored per key, and those stored rows are what getLocations
 * returns when there is no network.
 */
package org.weltalin.android_sdk

import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import com.github.michaelbull.retry.attempt.Attempt
import com.github.michaelbull.retry.attempt.firstAttempt
import com.github.michaelbull.retry.instruction.ContinueRetrying
import com.github.michaelbull.retry.instruction.StopRetrying
import org.weltalin.android_sdk.db.KeyInfo
import org.weltalin.android_sdk.db.SensorDatabase
import org.weltalin.android_sdk.db.SessionLocation
import org.weltalin.android_sdk.rest_api.WeltalinRest
import org.weltalin.android_sdk.util.awaitResult
import org.weltalin.android_sdk.util.isNetworkAvailable
import org.weltalin.android_sdk.util.log
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.policy.stopAtAttempts

class SdkRepository(val context: Context) {
    private val db: SensorDatabase = WeltalinSdk.getDb(context)

    companion object {
        const val SENSOR_RATE = 100
        const val SENSOR_COLLECT_BLUETOOTH = false
        const val SENSOR_RECORD_ARCORE = false
        const val SENSOR_RECORD_VIDEO = false
        const val SENSOR_WAKEUP = true
        const val SENSOR_CALIBRATED = true

        // At most 3 attempts, 300 ms apart
        private val retryPolicy: RetryPolicy<Throwable> = stopAtAttempts<Throwable>(3) + constantDelay(300L)
    }

    /**
     * Builds the KeyInfo from the config and the deviceId the server returns, with no last
     * location yet, then stores it. When the policy stops, the last error is rethrown.
     */
    suspend fun registerDevice(apiConf: ApiConfig): KeyInfo {
        var retryAttempt: Attempt? = null
        while (true) {
            try {
                // A fresh client is built on every attempt, so a retry repeats the whole
                // registration call.
                val apiService = WeltalinRest(apiConf)
                val deviceId = apiService.registerDevice(context)
                val keyInfo = KeyInfo(
                    apiKey = apiConf.key,
                    authTarget = apiConf.authTarget,
                    ingesterTarget = apiConf.ingesterTarget,
                    streamTarget = apiConf.streamerTarget,
                    env = apiConf.env,
                    deviceId = deviceId,
                    lastLocation = null
                )
                db.keyInfoDao().insert(keyInfo)
                return keyInfo
            } catch (e: Throwable) {
                // Cancellation is rethrown first so that a cancelled coroutine ends here instead
                // of being retried.
                if (e is CancellationException) throw e
                // The attempt is created on the first failure and kept for later ones
                val currentAttempt = retryAttempt ?: firstAttempt()
                retryAttempt = currentAttempt
                // The policy sees the attempt together with its error. Under the attempt limit it
                // answers with the 300 ms constant delay, and at the limit it answers
                // StopRetrying.
                val instruction = retryPolicy(currentAttempt.failedWith(e))
                if (instruction == StopRetrying) throw e
                if (instruction == ContinueRetrying) {
                    currentAttempt.retryImmediately()
                } else {
                    val delayMillis = instruction.delayMillis
                    delay(delayMillis)
                    // Recording the retry advances the attempt, so the next failure counts against
                    // the limit as a later attempt.
                    currentAttempt.retryAfter(delayMillis)
                }
            }
        }
    }

    /**
     * KeyInfo is not changed in place. Callers must keep the returned copy, which holds the new
     * location id.
     */
    suspend fun setKeyLocation(
        keyInfo: KeyInfo,
        location: ServerLocation
    ): KeyInfo {
        val loc = keyInfo.copy(lastLocation = location.id)
        db.keyInfoDao().update(loc)
        return loc
    }

    /**
     * Returns null when no stored row matches all three values.
     */
    suspend fun getKeyInfo(
        key: String,
        authTarget: String,
        ingesterTarget: String
    ): KeyInfo? {
        return db.keyInfoDao().getKey(
            key, authTarget, ingesterTarget
        )
    }

    /**
     * Requests one fix at balanced power accuracy without a cancellation token, and suspends until
     * the task completes. The result can be null when no fix is available, and the app must hold
     * location permission.
     */
    suspend fun getCurrentLocation(): Location? {
        val locationClient = LocationServices.getFusedLocationProviderClient(context)

        log("IN GET CURRENT LOCATION TASK")
        val locationTask = locationClient.getCurrentLocation(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            null
        )

        return locationTask.awaitResult()
    }

    suspend fun getLocations(
        ki: KeyInfo,
        location: Location?,
        amount: Int = 0
    ): ServerLocationList {
        // Network state is checked only once. A connection lost after this point leads to retries
        // and a rethrown error, not to the stored list.
        if (!isNetworkAvailable(context)) {
            return getStoredLocations(ki)
        } else {
            var retryAttempt: Attempt? = null
            var locations: ServerLocationList
            // Only the request is retried; storing the result is not
            while (true) {
                try {
                    log("IN TRY GET LOCATIONS: $location")
                    val apiService = WeltalinRest(
                        ki
                    )
                    locations = apiService.getLocations(ki.deviceId, location)
                    break
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    val currentAttempt = retryAttempt ?: firstAttempt()
                    retryAttempt = currentAttempt
                    val instruction = retryPolicy(currentAttempt.failedWith(e))
                    if (instruction == StopRetrying) throw e
                    if (instruction == ContinueRetrying) {
                        currentAttempt.retryImmediately()
                    } else {
                        val delayMillis = instruction.delayMillis
                        delay(delayMillis)
                        currentAttempt.retryAfter(delayMillis)
                    }
                }
            }
            // Each fetched location is saved linked to this key for later offline calls. A failing
            // insert propagates and is not retried.
            db.sessionLocationDao().insert(
                locations.locations.map { l ->
                    SessionLocation(
                        ki = ki,
                        loc = l
                    )
                }
            )
            return locations
        }
    }

    /**
     * Rebuilds server locations from the rows stored under this API key. If nothing is stored, it
     * returns an empty list.
     */
    private suspend fun getStoredLocations(ki: KeyInfo): ServerLocationList {
        val locations = db.sessionLocationDao().get(
            key = ki.apiKey
        )
        return ServerLocationList(
            locations = locations.map { l -> ServerLocation(l) }
        )
    }

    suspend fun getLocationsWithNoLocation(
        ki: KeyInfo,
        location: Location?,
        useMock: Boolean = false,
        amount: Int = 0
    ): List<ServerLocation> {
        // Mock data is used only when the caller asks for it and MockLocations serves this key.
        // Otherwise the normal online or stored path runs.
        val l = if (useMock && MockLocations.provides(ki.apiKey)) {
            MockLocations.get(
                context,
                ki.apiKey
            )
        } else {
            getLocations(ki, location, amount)
        }

        // The no-location entry is always appended last, so the result is never empty, even when
        // no server locations exist.
        return l.locations + ServerLocation.noLocation()
    }
}
