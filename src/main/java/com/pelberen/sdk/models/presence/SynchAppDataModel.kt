/*
 * Wraps an arbitrary appData value in the base synch fields; create stamps account fields and
 * time, then attaches the value unchanged.
 */
package com.pelberen.sdk.models.presence

import com.google.gson.annotations.SerializedName
import app.core2.SettingsStore

class SynchAppDataModel : BaseSynchModel() {
	@SerializedName("appData")
	var appData: Any? = null

	companion object {
		@JvmStatic
		fun create(settingsProvider: SettingsStore, appData: Any?): SynchAppDataModel {
			return SynchAppDataModel().apply {
				populateBaseFields(settingsProvider)
				this.appData = appData
			}
		}
	}
}
