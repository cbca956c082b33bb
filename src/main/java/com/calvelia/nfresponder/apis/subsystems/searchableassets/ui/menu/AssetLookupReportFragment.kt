/*
 * Builds a screen that reports an asset's location, time and description, then sends that report.
 * onCreateView inflates the layout and starts setupView on the main thread. setupView fills in the
 * name and avatar, waits for a device location and reverse-geocodes it, then wires up the time
 * picker, the address autocomplete and the save button. The chosen address and time are kept in
 * fragment fields: the listeners overwrite them and the save handler reads them. Saving sends the
 * report and re-fetches the asset details off the main thread, and the screen closes with a
 * success message unless one of those steps throws.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.menu

import android.graphics.drawable.Drawable
import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupListItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserItem
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.exceptions.CaughtException
import app.location.search.LocationSearchAdapter
import app.dimens.ActivityHelper
import app.location3.LocationRequest2
import asset.AssetLocation
import datetime.DateTimePicker
import location.geo.AddressSummary
import location.geo.ReverseGeocoder
import location.geo.toCoordString
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class AssetLookupReportFragment : CustomArgsFragment() {
    /**
     * Null until setupView's first run sets it to the current time; the save handler reads it as
     * epoch milliseconds.
     */
    private var selectedTime: Calendar? = null
    private lateinit var holder: ReportViewHolder
    /**
     * Holds the geocoded fix or the last picked suggestion, whichever came last; it stays null
     * when there is no fix and nothing is picked, and is passed to AssetLocation as it is.
     */
    private var address: Address? = null
    private val viewModel by lazy {
        AssetLookupDatabase.getOrCreate(requireContext())
    }

    /**
     * Evaluated once, on the first save click; it is null when the store holds a list or user
     * item, which setupView still accepts for display.
     */
    private val detailsItem by lazy { viewModel?.logStore?.assetItem?.value as? AssetLookupDetailsItem }

    /**
     * Read once, then gates both the time picker and whether the location field is enabled.
     */
    private val timeEditAllowed by lazy {
        PermissionProfileResolver().isAllowedToModifyTimeOrLocationAssetLogUpdate()
    }

    private lateinit var locationResolver: ReverseGeocoder

    /**
     * Only read during setupView, so it must be assigned before that coroutine runs.
     */
    var avatar: Drawable? = null

    /**
     * Shows the spinner in place of the save button; isInvisible keeps the button's layout space,
     * so the row does not shift.
     */
    private fun busy(state: Boolean) {
        holder.busySpinner.isVisible = state
        holder.saveButton.isInvisible = state
        holder.saveButton.isEnabled = !state
    }

    /**
     * Returns false when the activity, store or item is missing or the item type is not one of the
     * three handled; a call with isFirstInit false does nothing and returns true. It assigns the
     * lateinit holder, which busy depends on.
     */
    private suspend fun setupView(isFirstInit: Boolean, layout: ViewGroup): Boolean {
        val activity = activity ?: return false
        if (!isFirstInit)
            return true

        locationResolver = ReverseGeocoder(activity)
        val assetLogStore = viewModel?.logStore ?: return false
        val item = assetLogStore.assetItem?.value ?: return false
        holder = ReportViewHolder(layout)

        holder.avatar.setImageDrawable(avatar)

        when (item) {
            is AssetLookupDetailsItem -> holder.assetName.text = item.displayName
            is AssetLookupListItem -> holder.assetName.text = item.displayName
            is AssetLookupUserItem -> holder.assetName.text = item.displayName
            else -> return false
        }

        // Waits up to 3000 ms on the Default dispatcher; a null result leaves the location field
        // empty and address null.
        val location = withContext(Dispatchers.Default) {
            LocationRequest2.create(activity).fetchLocation(3000L)
        }

        if (location != null) {
            // Without a geocoded address, fall back to the raw coordinates
            val address = suspendCoroutine {
                // Setup suspends until this callback fires, and a continuation can be resumed only
                // once.
                locationResolver.reverseGeocode(location) { address ->
                    it.resume(address)
                }
            } ?: Address(Locale.getDefault()).apply {
                latitude = location.latitude
                longitude = location.longitude
                setAddressLine(0, location.toCoordString())
            }
            holder.locationInput.setText(AddressSummary(address).describe())
            this.address = address
        }

        val dateTimePicker = DateTimePicker(activity)

        selectedTime = GregorianCalendar()
        holder.timeView.text = dateTimePicker.formatDateTime(selectedTime!!)
        holder.timeView.setOnClickListener {
            if (timeEditAllowed) {
                // A picked value replaces both the label and selectedTime.
                dateTimePicker.pickDateTime {
                    holder.timeView.text = dateTimePicker.formatDateTime(it)
                    selectedTime = it
                }
            }
        }

        holder.locationInput.run {
            isEnabled = timeEditAllowed
            // Suggestions appear only after three characters have been typed.
            threshold = 3
            setAdapter(holder.addressAdapter)
            setOnItemClickListener { _, _, position, _ ->
                val item = holder.addressAdapter.getItem(position)
                setText(item.describe())
                // Typing without picking a suggestion leaves the earlier address in place.
                address = item.getAddress()
            }
        }

        holder.saveButton.setOnClickListener {
            busy(true)
            val time = selectedTime?.timeInMillis
            val description = holder.description.text.toString()
            // Captures the address, time and description as they are at click time.
            val assetLocation = AssetLocation(address, time, description)

            lifecycleScope.launch(Dispatchers.Main) {
                // Cleared on a reported failure so the screen stays open
                var sent = true
                try {
                    // resp is null when the store is no longer available.
                    val resp = withContext(Dispatchers.IO) { viewModel?.logStore?.reportAssetAction(detailsItem, assetLocation) }
                    if (resp?.isSuccessful == true) {
                        // A null re-fetch result is treated as a failure, so the failure toast is
                        // shown and the screen stays open.
                        withContext(Dispatchers.IO) { viewModel?.logStore?.fetchAssetDetails(detailsItem?.assetId, detailsItem?.assetExternalId) }
                            ?: throw CaughtException("ReportFailure")
                    } else {
                        // An unsuccessful response with no message throws nothing, so sent stays
                        // true.
                        resp?.message()?.let {
                            throw CaughtException(it)
                        }
                    }
                } catch (error: CaughtException) {
                    sent = false
                    Toast.makeText(activity, R.string.connectionError, Toast.LENGTH_LONG).show()
                } catch (error: CancellationException) {
                    sent = false
                    throw error
                } catch (error: Exception) {
                    sent = false
                    Toast.makeText(activity, R.string.connectionError, Toast.LENGTH_LONG).show()
                } finally {
                    busy(false)
                    // On success the activity result is set and the back stack is popped.
                    if (sent) {
                        Toast.makeText(activity, R.string.sent_successfully, Toast.LENGTH_LONG).show()
                        ActivityHelper.instance.finishWithResult(activity)
                        fragmentManager?.popBackStack()
                    }
                }
            }
        }

        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout: ViewGroup =
            inflater.inflate(R.layout.asset_lookup_report_layout, container, false) as? ViewGroup ?: return null
        // setupView's Boolean result is ignored here.
        launchOnMain { setupView(true, layout) }

        return layout
    }

    /**
     * Looks each view up once per inflated layout; addressAdapter supplies the autocomplete
     * suggestions.
     */
    private class ReportViewHolder(layout: View){
        val avatar: ImageView = layout.findViewById(R.id.assetLookupReportAssetAvatar)
        val assetName: TextView = layout.findViewById(R.id.assetLookupReportAssetName)
        val locationInput: AutoCompleteTextView = layout.findViewById(R.id.assetLookupReportLocationName)
        val timeView: TextView = layout.findViewById(R.id.assetLookupReportTimeName)
        val description: EditText = layout.findViewById(R.id.assetLookupReportDescription)
        val busySpinner: ProgressBar = layout.findViewById(R.id.assetLookupReportBusySpinner)
        val saveButton: ImageButton = layout.findViewById(R.id.assetLookupReportSaveButton)
        val addressAdapter = LocationSearchAdapter(layout.context)
    }
}
