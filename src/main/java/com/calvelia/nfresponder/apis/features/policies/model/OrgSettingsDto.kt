/*
 * Groups an organization's location settings under its id, using the same Gson and kotlinx key
 * mapping as LocationSettingDto.
 */
package com.calvelia.nfresponder.apis.features.policies.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrgSettingsDto(
    @SerializedName(value = "OrganizationId")
    @SerialName(value = "OrganizationId")
    val organizationId: Int,

    @SerializedName(value = "LocationSettingEntities")
    @SerialName(value = "LocationSettingEntities")
    val locationSettingsEntities: List<LocationSettingDto>
)
