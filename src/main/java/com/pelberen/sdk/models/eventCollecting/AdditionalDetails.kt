/*
 * Optional snake_case event details; each EventCollectorData factory sets at most one of these,
 * and none sets destinationName.
 */
package com.pelberen.sdk.models.eventCollecting

import com.google.gson.annotations.SerializedName

data class AdditionalDetails(
    @SerializedName("destination_id") var destinationId: String? = null,
    @SerializedName("destination_name") var destinationName: String? = null,
    @SerializedName("stack_trace") var stackTrace: String? = null,
    @SerializedName("free_text") var freeText: String? = null
)
