package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

/**
 * Settings of a form's entity picker: which kind of entity is picked and whether more than one
 * may be chosen. Missing keys stay null.
 */
data class EntityPickerData(
    @SerializedName("entity_type")
    val entityType: String? = null,
    @SerializedName("multiple_selection")
    val multipleSelection: Boolean? = null
)
