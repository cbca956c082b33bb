/*
 * Maps a PascalCase JSON location response onto Kotlin properties through kotlinx.serialization.
 */
package com.calvelia.nfresponder.apis.features.location.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * EntryMessage, RestrictedMessage and Floor default to null when absent; the other fields have no
 * default, so under default Json settings their keys must appear, though an explicit null is
 * accepted.
 */
@Serializable
data class LocationResponseDto(
    @SerialName("ShouldForceLogout")
    val shouldForceLogout: Boolean?,
    @SerialName("AlertState")
    val alertState: Int?,
    @SerialName("EntryMessage")
    val entryMessage: String? = null,
    @SerialName("RestrictedMessage")
    val restrictedMessage: String? = null,
    @SerialName("Location")
    val location: LocationDataDto?,
    @SerialName("Floor")
    val floor: String? = null,
    @SerialName("Hint")
    val hint: Int?
)
