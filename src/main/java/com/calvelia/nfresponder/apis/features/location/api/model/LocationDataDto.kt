package com.calvelia.nfresponder.apis.features.location.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "Location" object of a location update response: the address the server resolved for the
 * sent position. Every key may be absent.
 */
@Serializable
data class LocationDataDto(
    @SerialName("Address")
    val address: String? = null,
    @SerialName("City")
    val city: String? = null,
    @SerialName("Street")
    val street: String? = null,
    @SerialName("HouseNumber")
    val houseNumber: String? = null
)
