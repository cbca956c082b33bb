/*
 * Stateless helpers. They turn Retrofit calls into Resource values, check battery-optimization
 * exemption and location providers, register non-exported receivers, and schedule exact wake-up
 * alarms.
 */
package com.calvelia.nfresponder.apis.features.common

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.PowerManager
import androidx.core.app.AlarmManagerCompat
import com.calvelia.nfresponder.apis.utils.resource.Resource
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException
import retrofit2.Response

/**
 * Turns a Retrofit call into a Resource. Success needs a 2xx code and a non-null body. Every error
 * carries `empty` as its data, and only cancellation escapes.
 */
suspend fun <T> executeApiCall(empty: T, apiCall: suspend () -> Response<T>): Resource<T> {
    // This is declared outside try so the catch blocks can read it. It stays null when apiCall
    // throws before returning.
    var response: Response<T>? = null
    return try {
        response = apiCall.invoke()
        // For example, "code[404]: Not Found".
        val code = "code[${response.code()}]: ${response.message()}"
        if (response.isSuccessful) {
            // A 2xx response with a null body, such as a 204, becomes an error and not a success.
            response.body()
                ?.let { Resource.success(it) }
                ?: Resource.error("Response is empty: $code", empty)
        } else {
            Resource.error("Error $code", empty)
        }
    } catch (ex: IOException) {
        // When response or the exception message is null, string concatenation writes "null", for
        // example "IO: null: timeout".
        Resource.error("IO: ${response?.errorBody()?.toString() + (ex.message?.let { ": $it" })}", empty)
    } catch (ex: HttpException) {
        Resource.error("Http: ${response?.errorBody()?.toString() + (ex.message?.let { ": $it" })}", empty)
    } catch (ex: CancellationException) {
        // This rethrow lets coroutine cancellation propagate. It must come before the Throwable
        // catch, which would otherwise turn it into an error Resource.
        throw ex
    } catch (ex: Throwable) {
        Resource.error("Unknown: ${response?.errorBody()?.toString() + (ex.message?.let { ": $it" })}", empty)
    }
}

fun isBatteryOptimizationIgnored(context: Context): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
}

fun isLocationEnabled(context: Context): Boolean {
    val locManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gps = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    // Returns true if either GPS or the network provider is on. When GPS is on, the network check
    // is skipped.
    return gps || locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}

fun Context.registerNotExportedReceiver(
    broadcastReceiver: BroadcastReceiver?,
    intentFilter: IntentFilter
): Intent? =
    registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)

fun scheduleAlarm(context: Context, pendingIntent: PendingIntent, scheduleVoidTime: Long) {
    // RTC_WAKEUP makes scheduleVoidTime wall-clock epoch milliseconds. The alarm wakes the device,
    // even while it is idle.
    AlarmManagerCompat.setExactAndAllowWhileIdle(
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager,
        AlarmManager.RTC_WAKEUP,
        scheduleVoidTime,
        pendingIntent
    )
}
