/*
 * Holds on/off flags for the map's filter layers as LiveData loaded from a private preference
 * store, and writes each flag change back to that store. Each stored key is the text
 * Applanga.getString returns for the filter's string id, so the key follows whatever that text
 * resolves to. Observers added in init store every later change. runCycle copies all seven current
 * flags into the store, and shutdown resets the stored values to their defaults. buildFilters
 * turns six of the flags into a Filters object for the map.
 */
package com.calvelia.nfresponder.apis.features.map.repo

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.secure.storage.PrefsStore
import app.work.SuspendableWorker
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.map.model.Filters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FiltersRepo(val context: Context): SuspendableWorker {
    /**
     * The store is named "FiltersRepo", so all filter flags share one preference file.
     */
    private val prefs = PrefsStore(context, "FiltersRepo")
    /**
     * Keyed by string resource id, and the preference key is Applanga.d of that id. Every filter starts
     * enabled except polygonFilter.
     */
    val filtersMap = mapOf(
            // [id] to state
            R.string.incidentsFilter to MutableLiveData(prefs.getBoolean(Applanga.getString(context, R.string.incidentsFilter), true)),
            R.string.respondersFilter to MutableLiveData(prefs.getBoolean(Applanga.getString(context, R.string.respondersFilter), true)),
            R.string.otherUsersFilter to MutableLiveData(prefs.getBoolean(Applanga.getString(context, R.string.otherUsersFilter), true)),
            R.string.unitsFilter to MutableLiveData(prefs.getBoolean(Applanga.getString(context, R.string.unitsFilter), true)),
            R.string.assetsFilter to MutableLiveData(prefs.getBoolean(Applanga.getString(context, R.string.assetsFilter), true)),
            R.string.poisFilter to MutableLiveData(prefs.getBoolean(Applanga.getString(context, R.string.poisFilter), true)),
            R.string.polygonFilter to MutableLiveData(prefs.getBoolean(Applanga.getString(context, R.string.polygonFilter), false))
    )

    init {
        // Persist every change of a filter state to the preferences
        filtersMap.forEach { (id, state) ->
            GlobalScope.launch(Dispatchers.Main) {
                state.observeForever(FunctionObserver {
                    updatePref(id, it)
                })
            }
        }
    }

    private fun updatePref(id: Int, value: Boolean?) {
        // A cleared (null) value is stored as false, even for filters whose default is true.
        prefs.put(Applanga.getString(context, id), value ?: false)
    }

    fun isFilterEnabled(id: Int) : Boolean {
        // An id that is not in filtersMap, or a null value, reads as false; on a fresh install,
        // polygonFilter reads false.
        return filtersMap[id]?.value ?: false
    }

    fun buildFilters() : Filters {
        // polygonFilter is not copied into Filters; only the six other flags are.
        val filters = Filters()
        filters.showIncidents = filtersMap[R.string.incidentsFilter]?.value ?: false
        filters.showResponder = filtersMap[R.string.respondersFilter]?.value ?: false
        filters.showUsers = filtersMap[R.string.otherUsersFilter]?.value ?: false
        filters.showUnits = filtersMap[R.string.unitsFilter]?.value ?: false
        filters.showAssets = filtersMap[R.string.assetsFilter]?.value ?: false
        filters.showPois = filtersMap[R.string.poisFilter]?.value ?: false
        return filters
    }

    /**
     * Writes the current state of every filter in filtersMap to the stored values, so the two stay
     * the same.
     */
    override suspend fun runCycle() {
        // A null value falls back to true here, unlike buildFilters, so the store keeps each
        // filter's default instead of turning it off.
        prefs.put(Applanga.getString(context, R.string.incidentsFilter), filtersMap[R.string.incidentsFilter]?.value ?: true)
        prefs.put(Applanga.getString(context, R.string.respondersFilter), filtersMap[R.string.respondersFilter]?.value ?: true)
        prefs.put(Applanga.getString(context, R.string.otherUsersFilter), filtersMap[R.string.otherUsersFilter]?.value ?: true)
        prefs.put(Applanga.getString(context, R.string.unitsFilter), filtersMap[R.string.unitsFilter]?.value ?: true)
        prefs.put(Applanga.getString(context, R.string.assetsFilter), filtersMap[R.string.assetsFilter]?.value ?: true)
        prefs.put(Applanga.getString(context, R.string.poisFilter), filtersMap[R.string.poisFilter]?.value ?: true)
        prefs.put(Applanga.getString(context, R.string.polygonFilter), filtersMap[R.string.polygonFilter]?.value ?: false)
    }

    override suspend fun shutdown() {
        // Only the stored values are reset; the LiveData in filtersMap keep their current state
        // until the repo is built again.
        prefs.put(Applanga.getString(context, R.string.incidentsFilter), true)
        prefs.put(Applanga.getString(context, R.string.respondersFilter), true)
        prefs.put(Applanga.getString(context, R.string.otherUsersFilter), true)
        prefs.put(Applanga.getString(context, R.string.unitsFilter), true)
        prefs.put(Applanga.getString(context, R.string.assetsFilter), true)
        prefs.put(Applanga.getString(context, R.string.poisFilter), true)
        prefs.put(Applanga.getString(context, R.string.polygonFilter), false)
    }

    companion object
}
