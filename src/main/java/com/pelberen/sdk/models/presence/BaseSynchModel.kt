/*
 * Shared fields for every synch payload; subclass factories call populateBaseFields first to stamp
 * account identity and the current time.
 */
package com.pelberen.sdk.models.presence

import com.google.gson.annotations.SerializedName
import app.core2.SettingsStore

abstract class BaseSynchModel {
	@SerializedName("userId")
	var userId: String? = null

	@SerializedName("orgId")
	var orgId: String? = null

	@SerializedName("displayName")
	var displayName: String? = null

	@SerializedName("timestamp")
	var timestamp: Long = 0

	protected fun populateBaseFields(settingsProvider: SettingsStore) {
		// Stored as epoch seconds, so 1700000123456 ms becomes 1700000123. A null from
		// getAccountSettings() leaves all three identity fields null.
		timestamp = System.currentTimeMillis() / 1000 // Convert to seconds

		this.userId = settingsProvider.getAccountSettings()?.userId
		this.orgId = settingsProvider.getAccountSettings()?.orgId
		this.displayName = settingsProvider.getAccountSettings()?.displayName
	}
}
