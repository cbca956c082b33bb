/*
 * Holds a unit list, a search term, a filtered list derived from both, and a busy flag for
 * loading. populate marks the model busy, loads units through UnitsRepository on the IO dispatcher
 * into sourceLiveData, then clears busy on the main dispatcher. start must be called with a
 * lifecycle owner; it observes both the source list and the term and recomputes the displayed list
 * when either changes.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitEntry
import com.calvelia.nfresponder.apis.model.units.UnitsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class UnitModel : ViewModel() {

	private val filterLiveData = MutableLiveData<String>()
	internal val sourceLiveData = MutableLiveData<List<UnitEntry>>()
	private val displayedLiveData = MutableLiveData<List<UnitEntry>?>()
	/**
	 * The initial false is set at once, so it is in place before any populate call.
	 */
	internal val busyLiveData = MutableLiveData<Boolean>(false)

	/**
	 * postValue lets callers set the term from any thread; the observer registered in start
	 * applies it later on the main thread.
	 */
	fun filter(byTerm: String) {
		filterLiveData.postValue(byTerm)
	}

	fun populate(context: Context): LiveData<Boolean> {
		busyLiveData.value = true
		viewModelScope.launch(Dispatchers.IO) {
			UnitsRepository(context)
				.loadUnitsCached(context) {
				sourceLiveData.value = it
			}
			viewModelScope.launch(Dispatchers.Main) {
				busyLiveData.value = false
			}
		}
		return busyLiveData
	}

	fun start(owner: LifecycleOwner) : MutableLiveData<List<UnitEntry>?> {
		sourceLiveData.observe(owner) {
			// Matching is a case-insensitive substring test on the unit name; before any term is
			// set, the empty string matches every unit.
			displayedLiveData.value = it.asSequence().filter { it.name.contains(filterLiveData.value ?: "", ignoreCase = true) }.toList()
		}

		// A term that arrives before any units are loaded leaves the displayed list null.
		filterLiveData.observe(owner) { term ->
			displayedLiveData.value = sourceLiveData.value?.asSequence()?.filter { it.name.contains(term ?: "", ignoreCase = true) }?.toList()
		}

		return displayedLiveData
	}

}
