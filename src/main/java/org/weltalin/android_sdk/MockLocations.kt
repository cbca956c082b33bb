/*
 * Loads bundled sample server locations for a known set of API keys from the app's assets.
 */
package org.weltalin.android_sdk

import android.content.Context
import kotlinx.serialization.json.Json

private const val locdir = "customer_locations"

object MockLocations {
    // API keys mapped to bundled location files in the assets folder.
    private val provides = mapOf<String, String>(
            "API_KEY_PLACEHOLDER_1" to "dfw.json",
            "API_KEY_PLACEHOLDER_2" to "mohegan.json",
            "API_KEY_PLACEHOLDER_3" to "ucf.json",
    )

    /**
     * Opens the asset file mapped to apiKey under the customer_locations folder and decodes its
     * whole text as a ServerLocationList.
     */
    fun get(ctx: Context, apiKey: String): ServerLocationList =
        ctx.assets.open("$locdir/${provides[apiKey]}").bufferedReader().use {
            Json.decodeFromString<ServerLocationList>(it.readText())
        }

    /**
     * Returns true only for keys that have a bundled file for get to load.
     */
    fun provides(apiKey: String): Boolean = provides.containsKey(apiKey)
}
