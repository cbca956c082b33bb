/*
 * Loads the dashboard buttons from a fragment-scoped view model and hands the drawing to a
 * delegate bar, a DashboardButtonBar when the list has items or an EmptyButtonsBar otherwise. Each
 * delegate's button map is copied into one LiveData that callers keep observing. getButtons starts
 * the load only on its first call, and every later emission or call after loading rebuilds the
 * delegate. The query methods answer false or null until a delegate exists.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvelia.nfresponder.apis.features.quota.presentation.QuotaViewModel
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.calvelia.nfresponder.apis.ui.screens.dashboard.DashboardV2Fragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.model.DashboardButton
import java.util.EnumMap

class ButtonsBarImpl(private val parent: View,
					 private val fragment: DashboardV2Fragment,
					 private val quotaViewModel: QuotaViewModel)
	: ButtonsBar {
	/**
	 * Stops getButtons from observing the view model more than once per instance.
	 */
	private enum class LoadingState {
		NOT_STARTED, LOADING, LOADED
	}

	private val viewModel: DashboardViewModel by lazy { createDashboardViewModel() }
	private var buttons: List<DashboardButton>? = null
	private val buttonsLiveData: MutableLiveData<EnumMap<HubKeys, View>> = MutableLiveData()
	private var loadingState = LoadingState.NOT_STARTED
	private var delegate: ButtonsBar? = null

	override fun getButtons(): LiveData<EnumMap<HubKeys, View>> {
		// Example: the first call observes and moves to LOADING, a second call before data arrives
		// does nothing, and a call after LOADED rebuilds the delegate at once.
		when (loadingState) {
			LoadingState.NOT_STARTED -> {
				loadingState = LoadingState.LOADING
				viewModel.getDashboardButtons().observe(fragment.viewLifecycleOwner, Observer { buttons ->
					this@ButtonsBarImpl.buttons = buttons
					loadingState = LoadingState.LOADED
					refreshButtons()
				})
			}
			LoadingState.LOADING -> {}
			LoadingState.LOADED -> refreshButtons()
		}
		return buttonsLiveData
	}

	override fun hasButton(key: HubKeys): Boolean {
		// Stays false until the first load has created a delegate.
		return delegate?.hasButton(key) ?: false
	}

	override fun getButtonColour(key: HubKeys): Int? {
		return delegate?.getButtonColour(key)
	}

	override fun isPanicOnly(): Boolean {
		return delegate?.isPanicOnly() ?: false
	}

	private fun refreshButtons() {
		// Releases the old delegate before replacing it, so two bars never hold the same parent at
		// once.
		delegate?.release()
		// A null or empty button list falls through to EmptyButtonsBar.
		delegate = buttons
			?.takeIf { it.isNotEmpty() }
			?.let { DashboardButtonBar(parent, fragment, it, quotaViewModel) }
			?: EmptyButtonsBar(parent, fragment, quotaViewModel)

		// Use the delegate's map right away if it is ready, otherwise wait for it
		val map = delegate?.getButtons()
		map?.value?.let {
			buttonsLiveData.value = it
		} ?:
		map?.observe(fragment.viewLifecycleOwner, Observer {
			buttonsLiveData.value = it
		})
	}

	private fun createDashboardViewModel(): DashboardViewModel {
		// Scoped to the fragment, so repeated lookups return the same view model instance.
		return ViewModelProvider(fragment)[DashboardViewModel::class.java]
	}
}
