/*
 * Holds the incident fields Gson reads from the JSON keys named in each annotation; AssignedId may
 * be missing or null.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class IncidentDetailsSection(
    @SerializedName("IsSos")
    val isSos: Boolean,
    @SerializedName("IncidentId")
    val incidentId: Long,
    @SerializedName("OrgId")
    val orgId: Int,
    @SerializedName("AssignedId")
    val assignedId: String? = null
)
