/*
 * Adds or updates a CMS button in the dashboard toolbar once configuration is ready and the
 * permission profile calls for it. The work runs in a main-thread coroutine. It reuses the CMS
 * view already in the map or inflates a new one, sets the default icon and label, and can swap in
 * a bitmap loaded with Picasso. It then wires the click, stores the button in the map and adds it
 * to the toolbar only when no child there carries the CMS tag.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import bitmap.isValid
import com.squareup.picasso.Picasso
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.calvelia.nfresponder.apis.ui.screens.dashboard.DashboardV2Fragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import views.childViews
import java.util.EnumMap

fun addCmsIfNeeded(fragment: DashboardV2Fragment, view: View?, buttonsMap: EnumMap<HubKeys, View>) {
	launchOnMain {
		// Suspends until the configuration store is ready, so the checks below run only after
		// that.
		ConfigurationStore.instance.readyPromise.await()

		if (!PermissionProfileResolver.shouldHaveCms()) return@launchOnMain

		// With no view or toolbar the function returns before changing the map.
		val toolbar = view?.findViewById<LinearLayout>(R.id.dashboardToolbar) ?: return@launchOnMain
		// Reusing the mapped button makes repeated calls update it instead of creating a second
		// one.
		val button = buttonsMap[HubKeys.CMS] ?: LayoutInflater.from(toolbar.context)
			.inflate(R.layout.dashboard_one_button, toolbar, false)
		val (imageUrl, label) = PermissionProfileResolver.cmsData()

		// The default icon stays when the image URL is blank or its image does not load.
		button.findViewById<ImageView>(R.id.dashboardButtonImage).setImageResource(R.drawable.ic_icon_tutorial_library)
		button.findViewById<TextView>(R.id.dashboardButtonText).text = label

		// This tag is what the duplicate check below matches on.
		button.tag = HubKeys.CMS

		if (imageUrl.isNotBlank()) {
			// Any exception from the load is caught and becomes null, so the default icon stays.
			val bitmap = runCatching { JMCoroutines.withBlocking { loadCmsBitmap(imageUrl) } }.getOrNull()
			if (isValid(bitmap)) button.findViewById<ImageView>(R.id.dashboardButtonImage).setImageBitmap(bitmap)
		}

		button.setOnClickListener { openCmsTutorial(fragment, it) }
		// The map is updated even when the toolbar already holds the button.
		buttonsMap[HubKeys.CMS] = button

		// Only add the button if the toolbar does not contain it yet
		if (!childViews(toolbar).any { it.tag == HubKeys.CMS }) {
			// Zero width with weight 1 splits the toolbar width evenly with the other weighted
			// children.
			val params: ViewGroup.MarginLayoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
			params.marginEnd = fragment.resources.getDimension(R.dimen.dashboard_buttonGap).toInt()
			toolbar.addView(button, params)
		}
	}
}

private fun loadCmsBitmap(imageUrl: String): Bitmap? {
	// Picasso's get() loads synchronously and throws on failure instead of returning a
	// placeholder.
	return Picasso.get()
		.load(imageUrl)
		.get()
}

private fun openCmsTutorial(fragment: DashboardV2Fragment, view: View) {
	fragment.showRespondersFragment(HubKeys.CMS, null)
}
