/*
 * Suspending predicate that is true when the list holds at least one item.
 */
package org.weltalin.android_sdk.util

internal suspend fun <T> nonEmptyCheck(list: List<T>) = list.isNotEmpty()
