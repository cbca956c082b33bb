/*
 * Stores a battery level reading as a JSON-encoded extras entry tagged with the current session.
 */
package org.weltalin.android_sdk

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.weltalin.android_sdk.data.Extras
import org.weltalin.android_sdk.util.toJsonElement

internal class BatteryLevelRecorder(private val sdk: WeltalinSdk) {

    suspend operator fun invoke(level: Float) {
        // The timestamp is taken before the session check, so it marks when the call arrived.
        val timestamp = System.currentTimeMillis()
        // Readings that arrive with no session are discarded.
        val sessionUUID = sdk.sessionUUID ?: return

        val item = Extras(
            session = sessionUUID,
            type = "battery_level",
            value = Json.encodeToString(toJsonElement(level)),
            timestamp = timestamp,
        )

        sdk.memory.extras.put(item)
    }

}
