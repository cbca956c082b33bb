/*
 * Picker settings. The search and multi-select flags are nullable Booleans, so a missing key stays
 * null rather than false.
 */
package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

data class PickerData(

	@SerializedName("search_enabled")
	val searchEnabled: Boolean? = null,

	@SerializedName("values")
	val values: List<ValuesItem>? = null,

	@SerializedName("multiple_selection")
	val multipleSelection: Boolean? = null
)
