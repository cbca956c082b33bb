/*
 * Builds the presence synch payload, recording availability and tags as old/new Change pairs
 * alongside tasks, location and the sharing flag. isEmergency and isPrevEmergency inspect the new
 * and old tag lists, so a caller can compare emergency state before and after the change.
 */
package com.pelberen.sdk.models.presence

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.location.ExtendLocation
import com.pelberen.sdk.services.xmpp.Show
import app.core2.SettingsStore

/**
 * Presence model used for synchronization
 */
class SynchPresenceModel : BaseSynchModel() {
	@SerializedName("geoLocation")
	var geoLocation: GeoLocationData? = null

	@SerializedName("availability")
	var availability: Change<Show?>? = null

	@SerializedName("tags")
	var tags: Change<List<TagItem>?>? = null

	@SerializedName("userTypeId")
	var userTypeId: String? = null

	@SerializedName("tasks")
	var tasks: List<TaskItem> = emptyList()

	@SerializedName("locationSharing")
	var locationSharing: Boolean = false

	fun isEmergency(): Boolean {
		// Matches either emergency id case-insensitively. A null tags change, a null list or an
		// empty list all yield false.
		return tags?.new?.any {
			it.id.equals(PresenceStatus.emergency.id, true) ||
				it.id.equals(PresenceStatus.emergencyManDown.id, true)
		} ?: false
	}

	fun isPrevEmergency(): Boolean {
		return tags?.old?.any {
			it.id.equals(PresenceStatus.emergency.id, true) ||
				it.id.equals(PresenceStatus.emergencyManDown.id, true)
		} ?: false
	}

	companion object {
		@JvmStatic
		fun create(
			settingsProvider: SettingsStore,
			oldAvailability: Show?,
			newAvailability: Show,
			oldTags: List<TagItem>?,
			newTags: List<TagItem>,
			taskItems: List<TaskItem>,
			location: ExtendLocation?,
			userTypeId: String?,
			locationSharing: Boolean = false
		): SynchPresenceModel {
			return SynchPresenceModel().apply {
				populateBaseFields(settingsProvider)
				this.userTypeId = userTypeId
				this.tasks = taskItems
				this.geoLocation = GeoLocationData.create(location)
				// The old availability and tags may be null but the new ones may not, so tags.new
				// is non-null on any instance built by create.
				this.availability = Change(oldAvailability, newAvailability)
				this.tags = Change(oldTags, newTags)
				this.locationSharing = locationSharing
			}
		}
	}
}
