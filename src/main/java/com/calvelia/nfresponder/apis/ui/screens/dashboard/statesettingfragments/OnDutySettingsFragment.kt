/*
 * Shows a fixed settings panel for the on-duty state by inflating its layout; it holds no state
 * and attaches no listeners.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.calvelia.nfresponder.apis.R

class OnDutySettingsFragment : MusSubFragment() {

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.curtain_on_duty_settings_layout, container, false)
	}

}
