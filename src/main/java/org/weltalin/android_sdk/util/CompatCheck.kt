/*
 * Outcome of a compatibility check: a flag plus the integer ids of unavailable sensors.
 */
package org.weltalin.android_sdk.util

data class CompatCheck(
    val compatible: Boolean,
    val unavailableSensors: List<Int>
)
