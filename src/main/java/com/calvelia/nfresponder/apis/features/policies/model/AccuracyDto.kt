/*
 * An accuracy level record that both kotlinx.serialization and Gson can read, because each field
 * carries the same wire name under both libraries' annotations.
 */
package com.calvelia.nfresponder.apis.features.policies.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the level name is required; the other three fields may be missing and then stay null.
 */
@Serializable
data class AccuracyDto(
    @SerialName("AccuracyLevelId")
    @SerializedName("AccuracyLevelId")
    val accuracyLevelId: Int? = null,

    @SerialName("AccuracyLevelName")
    @SerializedName("AccuracyLevelName")
    val accuracyLevelName: String,

    @SerialName("AccuracyLevelIOS")
    @SerializedName("AccuracyLevelIOS")
    val accuracyLevelInSOS: Int? = null,

    @SerialName("AccuracyLevelIOSName")
    @SerializedName("AccuracyLevelIOSName")
    val accuracyLevelIOSName: String? = null,
)
