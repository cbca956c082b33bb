/*
 * Sync storage modes; CloudLocal turns on both cloudEnabled and localEnabled, the others exactly
 * one.
 */
package org.weltalin.android_sdk

enum class SyncMode(val desc: String) {
    Cloud("Cloud"),
    CloudLocal("Cloud & Local"),
    OnlyLocal("Local Only");

    val cloudEnabled
        get() = this == Cloud || this == CloudLocal

    val localEnabled
        get() = this == OnlyLocal || this == CloudLocal
}
