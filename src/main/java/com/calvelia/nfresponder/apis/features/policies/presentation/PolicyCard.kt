/*
 * Builds the three cards shown for a policy, each carrying the data its layout binds and naming
 * that layout through layoutRes. buildCards reads one PolicyDetails and returns the cards in a
 * fixed order: QR and access control, then policy details, then user updates. isInitiallyExpanded
 * is fixed per subclass and is true only for the QR card, while isExpanded is a separate mutable
 * flag that the caller must keep.
 */
package com.calvelia.nfresponder.apis.features.policies.presentation

import android.content.Context
import android.graphics.Color
import androidx.annotation.LayoutRes
import color.parseColor
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.policies.model.PolicyDetails
import com.calvelia.nfresponder.apis.features.policies.model.PolicyFullItem
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import app.policy3.PolicyCode
import util2.resolve
import app.time2.TimeUtil

/**
 * The private constructor means only the three nested classes can extend PolicyCard, so a `when`
 * over a card is exhaustive with three branches.
 */
sealed class PolicyCard private constructor(
	val title: String,
	val isInitiallyExpanded: Boolean = false,
) {

	@get:LayoutRes
	abstract val layoutRes: Int

	/**
	 * This starts false on every card, including QrAccessCard, so code that shows the cards has to
	 * copy isInitiallyExpanded into it if the first expansion should follow it.
	 */
	var isExpanded: Boolean = false

	class QrAccessCard(
		title: String,
		val uri: String,
		val accessControls: List<String>? = null,
	) : PolicyCard(title, true) {
		override val layoutRes: Int get() = R.layout.policy_card_qr_and_access_control_layout
	}

	class PolicyDetailsCard(
		title: String,
		val colorCode: Int,
		val colorName: String?,
		val restrictions: String?,
		val privileges: String?,
	) : PolicyCard(title, false) {
		override val layoutRes: Int get() = R.layout.policy_card_policy_details_layout
	}

	class UserUpdatesCard(
		title: String,
		val userUpdates: List<UserUpdates.UserUpdate>,
	) : PolicyCard(title, false) {
		override val layoutRes: Int get() = R.layout.policy_card_user_status_layout
	}

	companion object {

		fun buildCards(
			context: Context,
			policyDetails: PolicyDetails,
		): ArrayList<PolicyCard> {
			val policyDesc = policyDetails.policyDesc
			// With no colour in the policy description, a fixed hex string is used.
			val colorCode = policyDesc?.policyDetails?.colorCode ?: "#ffcfcf"
			// If parseColor returns null, the card gets Color.TRANSPARENT rather than failing.
			val colorValue = parseColor(colorCode) ?: Color.TRANSPARENT
			val colorName = policyDetails.policyDesc?.policyDetails?.colorName
			// The list order is the display order. Each title is resolved from string resources
			// with the given context.
			return arrayListOf(
				QrAccessCard(
					resolve(
						context,
						R.string.accessControlAndqrCode,
					),
					buildQrUri(policyDetails.fullPolicy.asNullOrPolicy),
					policyDetails.getAccessControls(),
				),
				PolicyDetailsCard(
					resolve(
						context,
						R.string.policyDetails,
					),
					colorValue,
					colorName,
					policyDetails.getRestrictions(),
					policyDetails.getPrivileges(),
				),
				UserUpdatesCard(
					resolve(
						context,
						R.string.userUpdates,
					),
					policyDetails.userUpdatesTypesToReport,
				),
			)
		}

		/**
		 * Org and user ids are read from ConfigurationStore on every call. With no policy the id
		 * passed is null, and the timestamp is taken when each code is built.
		 */
		private fun buildQrUri(policyFullItem: PolicyFullItem?): String {
			val configurationStore = ConfigurationStore.instance
			return PolicyCode.D1Code(
				configurationStore.orgId,
				configurationStore.userId,
				policyFullItem?.id,
				TimeUtil.nowMillis(),
			).format()
		}
	}
}
