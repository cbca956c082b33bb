/*
 * Finds the point of interest closest to the device for the SOS flow. It returns a LiveData that
 * first reports loading, then reports success with the result or an error with a message resource.
 * Each call builds a new LiveData, and its block runs on the IO dispatcher within the view model's
 * scope.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import app.location3.LocationRequest2
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.features.reporter.repo.ReporterRepo
import com.calvelia.nfresponder.apis.utils.resource.Resource
import kotlinx.coroutines.Dispatchers
import org.koin.core.component.KoinComponent

class PanicViewModel(application: Application) : AndroidViewModel(application),
    LifecycleObserver, KoinComponent {

    private val repository: ReporterRepo = ReporterRepo(application)

    /**
     * Each failure case still carries an undefined AddressResult as data, so observers always
     * receive a non-null value.
     */
    fun fetchClosestPoi(): LiveData<Resource<AddressResult>> = liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
        emit(Resource.loading(AddressResult.createUndefined()))
        // Forces a fresh fix instead of a cached location.
        val location = LocationRequest2.create(getApplication()).setForceCurrentLocation(true)
            .fetchLocation()
        if (location == null) {
            emit(Resource.errorRes(R.string.sosLocationFoundMessage, AddressResult.createUndefined()))
            return@liveData
        }
        // Only the repository call is guarded; any exception there is reported as a connectivity
        // error, while a null answer means no POI was found.
        try {
            val poi: AddressResult? = repository.getClosestPOI(location.longitude, location.latitude)
            if (poi != null) emit(Resource.success(poi))
            else emit(Resource.errorRes(R.string.sosPoiNotFoundMessage, AddressResult.createUndefined()))
        } catch (e: Exception) {
            emit(Resource.errorRes(R.string.connectivityErrorBody, AddressResult.createUndefined()))
        }
    }
}
