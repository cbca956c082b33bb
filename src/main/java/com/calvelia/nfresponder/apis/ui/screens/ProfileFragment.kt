/*
 * Shows the user's profile as rows added to one LinearLayout: name, login and organisation lines,
 * then groups, roles and equipment. Roles and equipment become checkboxes when the permission
 * resolver allows disabling equipment. Each checkbox writes its state into its item and into a
 * CheckboxDiffState kept in checkStates. The send button posts the edited lists, and a successful
 * post stores them and resets the diff states. back() reads those states to warn about unsaved
 * edits, and onCreateView builds from the stored details, then refreshes them and rebuilds when
 * needed.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ServerUrlBuilder
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.configuration.fetchers.UserDetailsFetcher
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import image.loader.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util2.StringResolver
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Displays the user profile data.
 */
class ProfileFragment : CustomArgsFragment() {

	private var executor: ExecutorService? = null
	private var viewHolder : ViewHolder? = null
	private lateinit var imageCache : ImageLoader
	private var canDisableEquipment = false
	/**
	 * Keyed by itemKey and filled only by addCheckableItems; populateProfile clears it before each
	 * rebuild, so it holds only the rows currently shown. Items with equal id, caption and class
	 * share one key, and the later row's state replaces the earlier one.
	 */
	private val checkStates = HashMap<String, CheckboxDiffState>()

	private fun addHeader(parent : ViewGroup, headerName : Int) {
		val view = View.inflate(activity, R.layout.profile_text_header, null)
		val textView = view.findViewById<TextView>(R.id.profileHeaderTextView)
		textView.text = StringResolver.resolve(this, headerName)
		parent.addView(view)
	}

	private fun addTextLine(parent : ViewGroup, itemName : Int, value : String) {
		val view = View.inflate(activity, R.layout.profile_text_line, null)
		val textView = view.findViewById<TextView>(R.id.profileLineTextView)
		textView.text = StringResolver.resolve(this, itemName) + ": " + value
		parent.addView(view)
	}

	/**
	 * For id 5 and caption "Pump", the key is "5:Pump-" followed by the item's runtime class
	 * simple name.
	 */
	private fun itemKey(item : UserDetails.ProfileItem) : String = item.id.toString() + ":" + item.caption + "-" + item::class.java.simpleName

	/**
	 * Mutates the item itself, which is the same object held in the UserDetails arrays, so
	 * submitUpdate sends the edited inactive flags without copying them back.
	 */
	private fun onItemChecked(item : UserDetails.ProfileItem, state : CheckboxDiffState, button : CompoundButton, isChecked : Boolean) {
		item.inactive = !isChecked
		state.currentState = isChecked
	}

	/**
	 * Does nothing until populateProfile has created viewHolder, which onCreateView does before
	 * its first busy(true).
	 */
	private fun busy(activation : Boolean) {
		viewHolder?.run {
			spinner.visibility = if (activation) View.VISIBLE else View.GONE
			send.isEnabled = !activation
		}
	}

	/**
	 * A null bitmap leaves the icon untouched; the URL argument is ignored.
	 */
	private fun loadIconInto(icon : ImageView, iconUrl: String, from : Bitmap?) {
		from?.run {
			icon.setImageBitmap(from)
			icon.alpha = 1.0f
		}
	}

	private fun addCheckableItems(parent : ViewGroup, titles : Array<out UserDetails.ProfileItem>) {
		titles.forEach { title ->
			val cellContent = View.inflate(parent.context, R.layout.profile_list_cell, null)
			val checkbox = cellContent.findViewById<CheckBox>(R.id.profileListCellCheckbox)
			checkbox.isChecked = !title.inactive
			checkbox.isEnabled = canDisableEquipment
			// The state is built from the initial value, and the listener is attached only after
			// isChecked is set, so that first assignment does not mark the row as changed.
			val checkboxState = CheckboxDiffState(checkbox.isChecked)
			checkStates[itemKey(title)] = checkboxState
			checkbox.setOnCheckedChangeListener { button, isChecked -> onItemChecked(title, checkboxState, button, isChecked) }
			val icon = cellContent.findViewById<ImageView>(R.id.profileListCellIcon)
			val iconUrl = title.iconUrl
			// Null or blank URLs skip the load, leaving the layout's own icon.
			if (iconUrl != null && !iconUrl.isBlank())
				imageCache.load(iconUrl) { url, bitmap -> loadIconInto(icon, url, bitmap) }
			val text = cellContent.findViewById<TextView>(R.id.profileListCellText)
			text.text = title.caption
			parent.addView(cellContent)
		}
	}

	private fun loadCellImage(cell : View, url: String, from : Bitmap?) {
		from?.run {
			val image = cell.findViewById<ImageView>(R.id.profileCellImage)
			image.alpha = 1.0f
			image.setImageBitmap(this)
		}
	}

	private fun addReadOnlyItems(parent : ViewGroup, titles : Array<out UserDetails.ProfileItem>) {
		titles.forEach { title ->
			val cellContent = View.inflate(activity, R.layout.one_profile_cell, null)
			imageCache.load(title.iconUrl) { url, bitmap -> loadCellImage(cellContent, url, bitmap) }
			val text = cellContent.findViewById<TextView>(R.id.profileCellText)
			text.text = title.caption
			parent.addView(cellContent)
		}
	}

	/**
	 * Sends the update user request, if the HTTP status is OK, the internal profile is updated using the
	 * values from the request.
	 */
	private fun submitUpdate(v : View, userDetails : UserDetails) {
		val configStore = ConfigurationStore.getInstance()
		// The outer object carries the user id and update policy; the nested "User" object carries
		// the ids and both lists with their current inactive flags.
		val submitProfile = JsonBuilder().apply {
			putNumber("UserId", configStore.userId)
			putNumber("UpdatePolicy", 1)
			putBuilder(
				"User",
				JsonBuilder().apply {
					putNumber("OrganizationId", configStore.orgId)
					putNumber("UserId", configStore.userId)
					putSerializables("EquipmentList", userDetails.equipments)
					putSerializables("TitleList", userDetails.titles)
				})
		}

		busy(true)
		// The post runs on the IO dispatcher. On success, a separate main-thread coroutine updates
		// the store and resets the diff states, so busy(false) below may run before that work
		// finishes.
		lifecycleScope.launch(Dispatchers.IO) {
			with(ApiClient().post(ServerUrlBuilder.upsertUserUrl(), submitProfile.toString())) {
				if (isSuccess()) lifecycleScope.launch(Dispatchers.Main) {
					configStore.userDetails.titles = userDetails.titles
					configStore.userDetails.equipments = userDetails.equipments
					configStore.setUserDetails(v.context, userDetails, true)
					// mark the current checkbox states as saved
					checkStates.forEach {state -> state.value.reset() }
				}
			}
			// views may only be touched on the main thread
			withContext(Dispatchers.Main) { busy(false) }
		}
	}

	/**
	 * Always false without the permission, so read-only profiles never prompt on back.
	 */
	private val hasUnsavedChanges get() =
		if (canDisableEquipment)
			checkStates.any { state -> state.value.isChanged }
		else
			false

	override fun back() : Boolean {
		if (hasUnsavedChanges) {
			fun localized(resId : Int) : String = com.applanga.android.Applanga.getString(this, resId)
			AlertDialog.Builder(activity)
				.setTitle(localized(R.string.unsavedChangesWarning))
				.setMessage(localized(R.string.reallyWantToQuit))
				.setPositiveButton(
					localized(android.R.string.yes))
				{
						// Leaving pops the back stack directly rather than calling super.back().
						dialog, which -> fragmentManager?.popBackStack()
				}
				.setNegativeButton( localized(android.R.string.no)) { dialog, which ->
				}
				.show()
			// Returning true reports the back press as handled while the dialog is showing.
			return true
		}
		return super.back() // may normally go back.
	}

	private fun populateProfile(view : View) {
		// Throws if the layout lacks the list parent.
		val holder = view.findViewById<LinearLayout>(R.id.profile_list_parent)!!
		holder.removeAllViews()
		checkStates.clear()

		val userDetails = ConfigurationStore.getInstance().userDetails
		// The permission is re-read on every rebuild, so a refresh can switch rows between
		// checkable and read-only.
		canDisableEquipment = PermissionProfileResolver().isAllowedToDisableEquipment()

		// the personal info
		addTextLine(holder, R.string.userName, Localisation.formatName(userDetails.firstName, userDetails.lastName))
		addTextLine(holder, R.string.loginName, userDetails.userName)
		addTextLine(holder, R.string.organisationName, userDetails.organizationName)

		// list of groups the current user belongs to
		addHeader(holder, R.string.groups)
		addReadOnlyItems(holder, userDetails.departments)

		// list of role titles of the current user
		addHeader(holder, R.string.roles)
		if (canDisableEquipment)
			addCheckableItems(holder, userDetails.titles)
		else
			addReadOnlyItems(holder, userDetails.titles)

		// list of equipment of the current user
		addHeader(holder, R.string.equipment)
		if (canDisableEquipment)
			addCheckableItems(holder, userDetails.equipments)
		else
			addReadOnlyItems(holder, userDetails.equipments)

		viewHolder = ViewHolder(view.findViewById(R.id.profileBusySpinner), view.findViewById(R.id.profileAckButton))
		viewHolder?.run {
			// The listener captures this rebuild's userDetails object, whose items the checkboxes
			// edit.
			send.setOnClickListener { v -> submitUpdate(v, userDetails) }

			if (canDisableEquipment) {
				send.visibility = View.VISIBLE
				send.isEnabled = true
			} else {
				send.visibility = View.GONE
				send.isEnabled = false

				// With the button hidden, the bottom padding is set equal to the top padding.
				holder.setPadding(holder.paddingLeft, holder.paddingTop, holder.paddingRight, holder.paddingTop)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		executor = Executors.newFixedThreadPool(10)
	}

	/**
	 * Inflates the profile view and fills it with the user profile data, refreshed in a coroutine.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val context = activity ?: return null
		super.onCreateView(inflater, container, savedInstanceState)

		imageCache = ImageLoader(context, 128 * 1024, "ProfileIcons")

		val newView = inflater.inflate(R.layout.fragment_profile, container, false)
		populateProfile(newView)
		busy(true)
		// Runs on the main thread. A refresh that reports changes rebuilds every row from the
		// store, which clears checkStates and discards any unsaved checkbox edits.
		lifecycleScope.launch(Dispatchers.Main) {
			val needsUpdate = UserDetailsFetcher().refreshUserDetails(context)
			busy(false)
			// The same view is refilled, and populateProfile clears it first, so rows are not
			// duplicated.
			if (needsUpdate) populateProfile(newView)
		}
		return newView
	}

	/**
	 * Stops the executor.
	 */
	override fun onDestroy() {
		super.onDestroy()

		executor?.shutdown()
	}

	internal data class ViewHolder(val spinner : ProgressBar, val send : Button)

	/**
	 * Tracks one checkbox against its last saved value, initially the value it had when its row was
	 * built. isChanged is true only while the two differ.
	 */
	data class CheckboxDiffState(private val originalState: Boolean) {
		var currentState: Boolean = originalState
		private var savedState: Boolean = originalState

		fun reset() { savedState = currentState }
		val isChanged: Boolean get() = savedState != currentState
	}
}
