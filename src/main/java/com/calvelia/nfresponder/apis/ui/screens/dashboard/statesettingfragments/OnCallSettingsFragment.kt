/*
 * Shows the on-call settings panel, with a mobility spinner and a unit bar that each appear only
 * when PermissionProfileResolver allows them. onCreateView inflates the layout and sets the
 * captions, then builds both controls, and each builder runs its view work inside launchOnMain. A
 * spinner choice goes to model.updateMobility, and setupMobilitySpinner then runs again to
 * reselect the model's current mobility. Unit state lives in unitSpinnerLiveData, and the leave
 * button and the overlay's pause observer both post to it so the bar text and leave button
 * refresh.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.ui.utils.spinner.FilterableSpinnerAdapter
import com.calvelia.nfresponder.apis.utils.coroutines.cancelIfActive
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import util.orLazyDefault
import image.loader.ImageLoader
import kotlinx.coroutines.Job
import util2.resolveString
import util2.resolveText
import app.ui.binding.OnCallBinding

class OnCallSettingsFragment : MusSubFragment() {
    private var _binding: OnCallBinding? = null

    /**
     * Throws once onDestroyView has cleared _binding, so use it only between onCreateView and
     * onDestroyView.
     */
    private val binding get() = _binding!!
    private val model: MusScreensModel by lazy { MusScreensModel.getInstance(requireContext()) }

    private val unitSpinnerLiveData = MutableLiveData<UnitData>()
    private var mobilityAdapter: MobilityAdapter? = null
    /**
     * Set before the first setup so the spinner's first selection callback is not sent to
     * updateMobility; the listener clears it on that first call.
     */
    private var doNotCallMobilityListener = false
    /**
     * Created on the first mobility setup and shut down and dropped in onDestroyView.
     */
    private var imageCache: ImageLoader? = null

    data class UnitData(val unitId: Long, val unitName: String)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.curtain_on_call_settings_fragment, container, false)
        _binding = OnCallBinding.bind(v)

        v.findViewById<TextView>(R.id.unitTextCaption).text = resolveText(R.string.unit)
        v.findViewById<TextView>(R.id.mobilityTextCaption).text = resolveText(R.string.mobility)

        v.findViewById<TextView>(R.id.receiveNearbyIncidentsWithPriorityCaption).text = resolveText(R.string.receiveNearbyIncidents)

        doNotCallMobilityListener = true
        setupMobilitySpinner(v)
        setupUnitSpinner(v)

        MusScreensModel.Companion.bootLog("${this.javaClass.simpleName} onCreateView")

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        imageCache?.shutdown()
        imageCache = null
        _binding = null
    }

    fun setupMobilitySpinner(parent: View?) {
        if(parent == null) return
        MusScreensModel.Companion.bootLog("${this.javaClass.simpleName} setupMobilitySpinner")
        val pp = PermissionProfileResolver()
        // Both checks must pass; otherwise the block is hidden and no adapter or listener is
        // attached.
        if(pp.isAllowedToChangeMobility() && pp.isResponderRoleEnabled) {
            parent.findViewById<Group>(R.id.mobilitySetupBlock).visibility = View.VISIBLE
        } else {
            parent.findViewById<Group>(R.id.mobilitySetupBlock).visibility = View.GONE
            return
        }

        launchOnMain {
            MusScreensModel.Companion.bootLog("${this.javaClass.simpleName} setupMobilitySpinner launchUI")

            val spinner: Spinner = parent.findViewById(R.id.onCallMobilitySpinner) ?: return@launchOnMain

            // Reuses the existing loader when setup runs again, for example after each mobility
            // change, so one view gets one loader.
            val ic = imageCache?: ImageLoader(parent.context, maxSize = 100 * 1024)
                .also { imageCache = it }

            // A spinner that already has a MobilityAdapter keeps it and its listener, so running
            // setup again does not replace the listener or its processJob.
            val adapter = (spinner.adapter as? MobilityAdapter) ?: MobilityAdapter(parent.context).also { a ->
                spinner.adapter = a.setIconImageCache(ic)
                spinner.onItemSelectedListener = OnMobilitySelectedListener()
            }
            mobilityAdapter = adapter

            val mobilities = model.mobilityDescriptors
            adapter.setDataSet(mobilities)

            // select current
            val select = mobilities.indexOfFirst {
                // indexOfFirst gives -1 when no descriptor matches currentMobilityId, and the
                // selection is then left as it is.
                it.mobilityId == model.currentMobilityId
            }
            if (select >= 0) {
                spinner.setSelection(select)
            }
        }
    }

    private fun setupUnitSpinner(parent: View?) {
        if(parent == null) return

        val ud = ConfigurationStore.getInstance().userDetails
        val userDetails = ConfigurationStore.getInstance().userDetails
        // Seeds the live data before the observer below is attached, so the first observe call
        // delivers this unit.
        unitSpinnerLiveData.value = UnitData(userDetails.unitId, userDetails.unitName)

        MusScreensModel.Companion.bootLog("${this.javaClass.simpleName} setupUnitSpinner")


        launchOnMain {
            MusScreensModel.Companion.bootLog("${this.javaClass.simpleName} setupUnitSpinner launchUI")

            val unitSetupBlock = parent.findViewById<Group>(R.id.unitSetupBlock)
            val pp = PermissionProfileResolver()
            // Without unit permission the leave button is hidden too and no observer or click
            // handlers are attached.
            if(pp.isAllowedToSeeUnits()) unitSetupBlock.visibility = View.VISIBLE else {
                unitSetupBlock.visibility = View.GONE
                binding.leaveUnitButton.visibility = View.GONE
                return@launchOnMain
            }
            binding.leaveUnitButton.visibility = View.VISIBLE

            unitSpinnerLiveData.observe(viewLifecycleOwner) { ud ->
                val uid = ud.unitId
                val uname = ud.unitName.orLazyDefault { requireContext().resolveString(R.string.noneUnit) }
                binding.onCallUnitBar.text = uname
                // For example, unitId 0 hides the leave button and unitId 12 shows it.
                binding.leaveUnitButton.visibility = if(uid > 0) View.VISIBLE else View.GONE
            }

            binding.leaveUnitButton.setOnClickListener {
                launchOnMain {
                    busy(true)
                    this@OnCallSettingsFragment.model.cor.execute {
                        // Here ud is the UserDetails instance read at setup, not the observer's
                        // lambda parameter.
                        this@OnCallSettingsFragment.model.unitRepo.unassignUser(ConfigurationStore.getInstance().userId, ud.unitId)
                    }
                    busy(false)
                    // Posts unitId and unitName read from that same instance after the unassign
                    // call, so the observer redraws the bar and the leave button.
                    unitSpinnerLiveData.postValue(UnitData(ud.unitId, ud.unitName))
                }
            }
            binding.onCallUnitBar.setOnClickListener {
                val df =
                    if(ud.unitId > 0) {
                        UnitInlayFragment.createFromCurrentUnit()
                    } else UnitPickerFragment()
                interaction.setOverlayFragment(df, df.javaClass.simpleName, true, )
                // When the overlay pauses, the observer posts the unit again so the bar is
                // redrawn.
                df.lifecycle.addObserver(UnitPauseObserver(this@OnCallSettingsFragment, ud))
            }
        }
    }

    inner class OnMobilitySelectedListener: AdapterView.OnItemSelectedListener {
        var processJob: Job? = null

        override fun onItemSelected(parent: AdapterView<*>, v: View, position: Int, id: Long) {
            if(doNotCallMobilityListener) {
                doNotCallMobilityListener = false
                return
            }

            val mobility = mobilityAdapter?.getItem(position)?: return

            // Cancels any update still running, so only the most recent selection carries on.
            processJob?.cancelIfActive()
            processJob = launchOnMain {
                busy(true)
                model.cor.execute {
                    model.updateMobility(mobility)
                }

                // reselect mobility spinner
                view?.let {
                    setupMobilitySpinner(it)
                }
                busy(false)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) { }
    }

    class MobilityAdapter(context: Context): FilterableSpinnerAdapter<MusScreensModel.MobilityDescriptor>(context) {
        override fun getIconUri(item: MusScreensModel.MobilityDescriptor?): String? = item?.iconUrl
        override fun getMainCaption(item: MusScreensModel.MobilityDescriptor): String = item.description

    }

    /**
     * Reposts the unit held in details when the observed lifecycle reaches ON_PAUSE, which
     * refreshes unitSpinnerLiveData's observer.
     */
    private class UnitPauseObserver(
        private val fragment: OnCallSettingsFragment,
        private val details: UserDetails
    ): LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause() {
            fragment.unitSpinnerLiveData.postValue(UnitData(
                details.unitId,
                details.unitName
            ))
        }
    }
}
