/*
 * Suspends for the period in whole milliseconds, then returns true.
 */
package org.weltalin.android_sdk

import kotlin.time.Duration

import kotlinx.coroutines.delay

suspend fun wifiScanDelay(period: Duration) : Boolean{
    delay(period.inWholeMilliseconds)
    return true
}
