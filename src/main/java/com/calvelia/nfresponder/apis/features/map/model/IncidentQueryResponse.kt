/*
 * Pairs a record's string _id with an incident details section that may be absent (null).
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class IncidentQueryResponse(
    @SerializedName("_id")
    val _id: String,
    @SerializedName("IncidentDetailsSection")
    val incidentDetailsSection: IncidentDetailsSection?
)
