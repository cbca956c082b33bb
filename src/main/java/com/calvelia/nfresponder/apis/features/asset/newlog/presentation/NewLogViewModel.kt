/*
 * Drives the new-log screen from user actions. Submit puts the asset in domain state and its name
 * in UI state, and message changes keep the typed comment. Save builds a CreateLogRequest from the
 * asset, the comment and the current location, and sends it through the repository. Back, Cancel,
 * a missing asset or asset id, and a failed request all emit GoBack; only a successful request
 * emits FinishWithSuccess.
 */
package com.calvelia.nfresponder.apis.features.asset.newlog.presentation

import app.asset.api.CreateLogRequest
import app.newlog.NewLogDomainState
import app.newlog.NewLogUiState
import app.time2.TimeUtil
import asset.remote.AssetRepository
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.location.LocationProvider
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class NewLogViewModel(
    private val zenbeTixRepository: AssetRepository,
    private val locationProvider: LocationProvider,
) : BaseViewModel<NewLogUiState, NewLogDomainState, NewLogAction,NewLogEffect>(initialUiState = NewLogUiState(), initialDomainState = NewLogDomainState()) {

    /**
     * Owned here and handed to the base class read-only through domainFlow.
     */
    private val mutableState = MutableStateFlow(NewLogDomainState())
    private val domainState = mutableState.asStateFlow()

    override val domainFlow: Flow<NewLogDomainState>
        get() = domainState

    override suspend fun handleAction(action: NewLogAction) {
        when (action) {
            is NewLogAction.Back -> eventSubmitter(NewLogEffect.GoBack)
            is NewLogAction.Submit -> {
                // Replaces the whole domain state, so any earlier asset is dropped.
                mutableState.value = NewLogDomainState(action.asset)
                uiStateFlow.update { it.copy(isLoading = false, assetName = action.asset.displayName) }
            }
            NewLogAction.CancelAction  -> eventSubmitter(NewLogEffect.GoBack)
            NewLogAction.SaveAction -> {
                onSaveClicked()
            }
            is NewLogAction.MessageChangedAction -> {
                uiStateFlow.update { it.copy(logComment = action.message) }
            }

        }
    }

    private suspend fun onSaveClicked() {
        val asset = state.value.domainState.asset
        // Without an asset id no request can be built, so the screen just closes with no message.
        if (asset == null || asset.assetId == null) {
            eventSubmitter(NewLogEffect.GoBack)
        } else {
            // Loading is set before the location lookup and cleared only on success.
            uiStateFlow.update { it.copy(isLoading = true) }
            val location = locationProvider.getCurrentLocation()
            // The fix's age in whole seconds, measured when the log is sent.
            val request = CreateLogRequest(
                assetId = asset.assetId,
                latitude = location.latitude,
                longtitude = location.longitude,
                locationAgeInSeconds = TimeUtil.elapsedSecondsSince(location.time),
                actionFreeText = "Reported Person Lookup on ${asset.displayName}",
                operatorMobileUserId = ConfigurationStore.instance.getUserId(),
                comments = state.value.uiState.logComment,
            )
            val response = zenbeTixRepository.updateAsset(request)
            // Only a successful result finishes; any failure navigates back the same way as
            // Cancel.
            if (response.isSuccess) {
                uiStateFlow.update { it.copy(isLoading = false) }
                eventSubmitter(NewLogEffect.FinishWithSuccess)
            } else {
                eventSubmitter(NewLogEffect.GoBack)
            }
        }
    }
}
