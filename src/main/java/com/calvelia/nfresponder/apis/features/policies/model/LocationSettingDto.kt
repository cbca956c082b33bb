/*
 * Describes one location setting as JSON, with the same capitalized key on each property for both
 * Gson and kotlinx.serialization, so either library reads and writes one shape.
 */
package com.calvelia.nfresponder.apis.features.policies.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is non-null with no default, so kotlinx.serialization rejects JSON that lacks any
 * key.
 */
@Serializable
data class LocationSettingDto(
    @SerializedName(value = "Id")
    @SerialName(value = "Id")
    val id: Int,

    @SerializedName(value = "SettingType")
    @SerialName(value = "SettingType")
    val settingType: SettingTypeDto,

    @SerializedName(value = "Rate")
    @SerialName(value = "Rate")
    val rate: Long,

    @SerializedName(value = "Accuracy")
    @SerialName(value = "Accuracy")
    val accuracy: AccuracyDto,

    @SerializedName(value = "IsMobile")
    @SerialName(value = "IsMobile")
    val isMobile: Boolean,

    @SerializedName(value = "Disabled")
    @SerialName(value = "Disabled")
    val disabled: Boolean
)
