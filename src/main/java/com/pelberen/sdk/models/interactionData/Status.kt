/*
 * Status change pair that maps the JSON keys new and old to the new and previous status ids.
 */
package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

data class Status(

	@SerializedName("new")
	val newStatusId: String? = null,

	@SerializedName("old")
	val oldStatusId: String? = null
)
