/*
 * Fetches a static map image URL for the device location and exposes it through uiStateFlow. A
 * LoadStaticMapImage action reaches handleAction, which picks one of two location sources: the
 * repository's observed location stream or a one-shot fix from locationProvider. Either source
 * passes its coordinates to sendLocationToApi, which asks the repository for a snapshot and writes
 * the URL or a failure flag into the view state. isLoading is cleared once a request finishes or
 * no location is found.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.map

import androidx.lifecycle.viewModelScope
import com.calvelia.nfresponder.apis.model.location.LocationProvider
import com.calvelia.nfresponder.apis.model.location.getLocationOrNull
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.location.api.LocationRepository
import logging.Logger
import app.staticmap.MapStaticViewState
import app.staticmap.StaticMapActions
import timing.IntervalCounter

class MapStaticViewModel(
    private val locationApiDataSource: LocationRepository,
    private val locationProvider: LocationProvider,
) :
    BaseViewModel<MapStaticViewState, Unit, StaticMapActions, Unit>(
        initialUiState = MapStaticViewState(), initialDomainState = Unit
    ) {


    /**
     * Runs in its own coroutine, so callers return before the response arrives; success resets
     * unableToRetrieveLocation to false, so a later good response clears an earlier failure.
     */
    private fun sendLocationToApi(latitude: Double, longitude: Double, floor: String ? = null) {
        viewModelScope.launch {
            locationApiDataSource.getLocationSnapShot(
                latitude,
                longitude,
                null,
                null,
                floor,
                true
            )
                .onSuccess { imageUrl ->
                    uiStateFlow.update { currentState ->
                        currentState.copy(
                            isLoading = false,
                            imageUrl = imageUrl,
                            unableToRetrieveLocation = false
                        )
                    }
                }
                .onFailure { error ->
                    Logger.log("Failed to get static map image: ${error.message}")
                    // imageUrl is left unchanged here, so on the Weltalin path the next emitted
                    // location triggers another request.
                    uiStateFlow.update { currentState ->
                        currentState.copy(
                            isLoading = false,
                            unableToRetrieveLocation = true
                        )
                    }
                }


        }

    }

    /**
     * Each call attaches another collector to observeLocation that keeps running until
     * viewModelScope is cancelled; null emissions are dropped.
     */
    private fun subscribeForWeltalinLocationUpdates() {
        locationApiDataSource.observeLocation().onEach { location ->
            // only request a snapshot while no image has been loaded yet
            if(state.value.uiState.imageUrl.isEmpty() && location != null) {
                sendLocationToApi(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    floor = location.floor
                )
            }
        }.launchIn(viewModelScope)
    }


    /**
     * On the Weltalin path this returns at once, while updates keep being collected in
     * viewModelScope.
     */
    suspend fun getStaticMapImageUrl(shouldUseWeltalin: Boolean) {
        if (shouldUseWeltalin) {
            Logger.log("Using Weltalin SDK for static map image retrieval")
            subscribeForWeltalinLocationUpdates()
        } else {
            Logger.log("Using LocationFacade for static map image retrieval")

            // Suspends for a single fix; no floor is sent on this path, so sendLocationToApi gets
            // its default null.
            val location = locationProvider.getLocationOrNull()
            if (location != null) {
                sendLocationToApi(location.latitude, location.longitude)
            } else {
                // no location available
                Logger.log("Unable to retrieve location...")

                // With no coordinates the API is never called, so this sets the same flags as a
                // failed request and imageUrl keeps its previous value.
                uiStateFlow.update { currentState ->
                    currentState.copy(
                        isLoading = false,
                        unableToRetrieveLocation = true
                    )
                }
            }


        }
    }

    /**
     * Domain state is Unit, so this flow emits once and completes; all screen data lives in the UI
     * state.
     */
    override val domainFlow: Flow<Unit> = flow {
        emit(Unit)
    }

    private val debounce = IntervalCounter()

    override suspend fun handleAction(action: StaticMapActions) {
        when (action) {
            is StaticMapActions.LoadStaticMapImage -> {
                // Suspends only until the location lookup is done, not until the snapshot arrives,
                // because that request is launched separately.
                getStaticMapImageUrl(action.shouldUseWeltalin)
            }
        }
    }

}
