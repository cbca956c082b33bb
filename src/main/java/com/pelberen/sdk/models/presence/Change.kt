package com.pelberen.sdk.models.presence

import com.google.gson.annotations.SerializedName

/**
 * Represents a change in a value with old and new states
 */
data class Change<T>(
	@SerializedName("old")
	val old: T,

	@SerializedName("new")
	val new: T
)
