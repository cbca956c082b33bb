/*
 * Wraps a list of ServerLocation values so they serialize as one object.
 */
package org.weltalin.android_sdk

import kotlinx.serialization.Serializable

@Serializable
data class ServerLocationList (val locations: List<ServerLocation>)
