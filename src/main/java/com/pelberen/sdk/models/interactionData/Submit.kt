/*
 * Submit button that adds localizedText, which outside this class only Gson reflection can set.
 */
package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

class Submit : Button() {
	@SerializedName("localized_text")
	var localizedText: LocalizedText? = null
		private set
}
