/*
 * Map picker that inflates its layout and builds an EsriMapPickerViewModel on the root view, using
 * the start point and zoom from the arguments. The view model is registered as a lifecycle
 * observer. Clicking the root's second child reports the view model's current center through
 * coordinateCallback.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks.mappicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.model.LatLng
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.maps.EsriMapPickerViewModel
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import app.dimens.ActivityHelper
import kotlinx.coroutines.delay

class EsriMapPicker : AbstractMapPicker() {
    companion object {
        private fun reportCenter(viewmodel: EsriMapPickerViewModel, picker: EsriMapPicker, view: View?) {
            // Reads center at click time, so the callback gets wherever the map is at that moment.
            val value = viewmodel.center
            picker.coordinateCallback.invoke(value)
        }
    }

    private var viewModel: EsriMapPickerViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.esri_map_picker_layout, container, false)
        // activity is read only after the 400 ms delay, so adjust receives whatever the fragment
        // is attached to then, possibly null.
        launchOnMain {
            delay(400L)
            ActivityHelper.adjust(activity)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falls back to 0,0 when "LatLon" is missing.
        val start = arguments?.getParcelable<LatLng>("LatLon") ?: LatLng(0.0, 0.0)
        // Gives 15 when arguments exist but lack "Zoom", and 2 when there are no arguments at all.
        val zoom = arguments?.getFloat("Zoom", 15.0f) ?: 2.0f
        val viewModel = EsriMapPickerViewModel(requireContext()).also {
            it.initialize(view as ViewGroup, start, zoom)
        }
        // Lets the view model follow this fragment's lifecycle; the next line gives the root's
        // child at index 1 its click listener.
        lifecycle.addObserver(viewModel)
        ((view as ViewGroup).getChildAt(1)).setOnClickListener { reportCenter(viewModel, this, it)  }
        this.viewModel = viewModel
    }
}
