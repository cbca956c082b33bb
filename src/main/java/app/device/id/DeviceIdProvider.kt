package app.device.id

import android.content.Context
import app.util.map.orLazyDefault
import java.util.UUID

object DeviceIdProvider {
    /**
     * Overwritten on every call with the stored or newly created id.
     */
    private var cachedDeviceId: String = ""
    private const val KEY_DEVICE_ID = "device_id"

    // Returns the stored device id; a new random one is created and stored when none exists.
    fun getDeviceId(context: Context): String {
        val stored = app.secure.storage.PreferenceStore.getString(context, KEY_DEVICE_ID, "")
        cachedDeviceId = stored.orLazyDefault { createDeviceId(context) }
        return cachedDeviceId
    }

    /**
     * Stores the new id before returning it, so later calls read this value instead of creating
     * another.
     */
    private fun createDeviceId(context: Context): String {
        val newId = UUID.randomUUID().toString()
        app.secure.storage.PreferenceStore.putString(context, KEY_DEVICE_ID, newId)
        return newId
    }
}
