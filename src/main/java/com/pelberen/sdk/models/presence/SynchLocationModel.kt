/*
 * Pairs the base synch fields with a rounded geolocation, left null when the location is null or
 * sits at 0,0.
 */
package com.pelberen.sdk.models.presence

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.location.ExtendLocation
import app.core2.SettingsStore

class SynchLocationModel : BaseSynchModel() {
	@SerializedName("geoLocation")
	var geoLocation: GeoLocationData? = null

	companion object {
		@JvmStatic
		fun create(settingsProvider: SettingsStore, location: ExtendLocation?): SynchLocationModel {
			return SynchLocationModel().apply {
				populateBaseFields(settingsProvider)
				this.geoLocation = GeoLocationData.create(location)
			}
		}
	}
}
