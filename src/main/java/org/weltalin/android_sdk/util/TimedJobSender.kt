/*
 * Suspending wrapper that sends a value on this channel.
 */
package org.weltalin.android_sdk.util

import kotlinx.coroutines.channels.SendChannel

suspend fun <T> SendChannel<T>.sendJobValue(value: T) = send(value)
