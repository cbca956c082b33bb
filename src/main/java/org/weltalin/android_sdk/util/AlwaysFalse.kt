/*
 * Suspending predicate that ignores its Unit argument and always returns false.
 */
package org.weltalin.android_sdk.util

suspend fun alwaysFalse(t: Unit) = false
