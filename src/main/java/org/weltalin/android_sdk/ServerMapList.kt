/*
 * Serializable holder of a list of MapOverlay entries under key maps.
 */
package org.weltalin.android_sdk

import kotlinx.serialization.Serializable
import org.weltalin.android_sdk.db.MapOverlay

@Serializable
data class ServerMapList(
    val maps: List<MapOverlay>
)
