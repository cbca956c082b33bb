/*
 * Turns the model's current state into string and drawable resource ids for the status display.
 * Each property is a getter, so it reads the model again on every access and always reflects the
 * latest network, duty and location state. For the location icon, permission and policy status
 * take precedence over the report type.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import app.location3.LocationPolicyHolder
import app.permission.PermissionChecks
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel.DutyType
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel.LocationReportType

class MusCaptionsAndIcons(val model: MusScreensModel) {

// caption and icons

	val communicationCaption: Int
		get() = if (model.networkIsHealthy()) R.string.communication_ok else R.string.communication_error

	val communicationIcon: Int
		get() = if (model.networkIsHealthy()) R.drawable.state_communication_ok else R.drawable.state_communiaction_error

	val dutyStateIcon: Int
		get() = when (model.currentDutyState) {
			DutyType.ON_CALL ->
				R.drawable.state_on_call_img
			DutyType.ON_DUTY ->
				R.drawable.state_on_duty
			else ->
				R.drawable.state_offline
		}

	/**
	 * Defaults to the model's current duty state. Null or any other type falls to the offline
	 * caption.
	 */
	fun getDutyStateCaption(dutyType: DutyType? = model.currentDutyState): Int {
		return when (dutyType) {
			DutyType.ON_CALL ->
				R.string.onCall
			DutyType.ON_DUTY ->
				R.string.onDuty
			else ->
				R.string.offline
		}
	}

	val locationCaption: Int
		get() {
			// Fixed reporting overrides the GPS accuracy, so the caption reads fixed whatever the
			// accuracy setting is.
			if (model.getLocationReportType() == LocationReportType.STATIC) return R.string.fixed

			return when (model.gpsAccuracy) {
				LocationPolicyData.AccuracyType.NONE ->
					R.string.gpsLocationOff
				LocationPolicyData.AccuracyType.LOW ->
					R.string.lowGpsAccuracy
				LocationPolicyData.AccuracyType.BALANCED ->
					R.string.balancedGpsAccuracy
				LocationPolicyData.AccuracyType.HIGH ->
					R.string.highAccuracy
			}
		}

	val locationIcon: Int
		get() {
			val manager = LocationPolicyHolder.getOrCreateInstance().getManager()
			// Grey is used only when a manager exists and either its routine is disabled without a
			// policy or background location permission is missing. If there is no manager, the
			// check is skipped.
			if (manager != null && (manager.isRoutineDisabledWithoutPolicy() || !PermissionChecks.hasBackgroundLocation(model.context))) {
				return R.drawable.location_gery
			}

			return when (model.getLocationReportType()) {
				LocationReportType.NONE ->
					R.drawable.state_location_red
				LocationReportType.STATIC ->
					R.drawable.state_location_blue
				LocationReportType.ACTIVE ->
					R.drawable.state_location_green
				else ->
					R.drawable.state_location_black
			}
		}

	companion object {
		private const val LOG_TAG = "MusCaptionsAndIcons"
	}
}
