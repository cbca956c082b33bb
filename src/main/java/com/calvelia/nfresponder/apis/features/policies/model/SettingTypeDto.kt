/*
 * Holds a setting type's numeric id and optional name. Annotations for both Gson and
 * kotlinx.serialization make either one read the same "TypeId" and "TypeName" keys.
 */
package com.calvelia.nfresponder.apis.features.policies.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SettingTypeDto(
    @SerialName("TypeId")
    @SerializedName("TypeId")
    val id: Int,
    @SerialName("TypeName")
    @SerializedName("TypeName")
    val name: String?
)
