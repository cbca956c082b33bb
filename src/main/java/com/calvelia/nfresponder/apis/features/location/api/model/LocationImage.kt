/*
 * Decodes an image entry whose JSON "url" value lands in the property named data.
 */
package com.calvelia.nfresponder.apis.features.location.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocationImage(
    @SerialName("url")
    val data: String
)
