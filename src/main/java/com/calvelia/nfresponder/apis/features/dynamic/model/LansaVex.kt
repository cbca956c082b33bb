/*
 * Wraps a list of FieldRecord for Gson under the JSON key "list", empty by default.
 */
package com.calvelia.nfresponder.apis.features.dynamic.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class LansaVex(@SerializedName("list") @Expose private val list: List<FieldRecord> = emptyList()) :
	Serializable
