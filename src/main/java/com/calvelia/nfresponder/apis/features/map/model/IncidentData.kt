/*
 * Carries a total count and the incident query responses, read from the keys Total and
 * IncidentQueryResponses, with the list defaulting to empty.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class IncidentData(
    @SerializedName("Total") val total: Int,
    @SerializedName("IncidentQueryResponses") val incidentQueryResponses: List<IncidentQueryResponse> = emptyList()
)
