/*
 * Runs an image-upload asset search screen: each action reaching handleAction either emits a
 * one-shot effect through eventSubmitter or replaces the UI state in uiStateFlow. Selecting an
 * image makes two repository calls in turn, first uploading the base64 image to get a URL and then
 * searching with that URL, and maps each outcome to a Loading, Error or Loaded state. A successful
 * search also stores the raw assets as domain state, which later lets a tapped row be resolved
 * back to its Asset. The screen starts with the upload dialog shown.
 */
package com.calvelia.nfresponder.apis.features.asset.zenbetix.presentation

import app.asset.state.AssetUploadDomainState
import app.search.LookupState
import app.search.SearchState
import asset.remote.AssetRepository
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.asset.domain.Asset
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToInt

/**
 * The single repository serves both steps of the flow, the base64 upload and the URL search.
 */
class ZenbeTixViewModel(
    private val zenbeTixRepository: AssetRepository
) : BaseViewModel<
        AssetUploadUiState,
        AssetUploadDomainState,
        ZenbeTixAction,
        ZenbeTixEffect>(
    initialUiState = AssetUploadUiState.ImageUpload(true),
    initialDomainState = AssetUploadDomainState()
) {
    /**
     * Holds the assets of the last successful search; it starts empty and is replaced only on
     * SearchState.Success, so earlier results survive a later failed upload or search.
     */
    private val mutableState = MutableStateFlow(AssetUploadDomainState())

    private val stateFlow: Flow<AssetUploadDomainState> =
        mutableState.asStateFlow()

    /**
     * Backed by mutableState, so the assignment in the search success branch is the only thing
     * that changes the domain state seen by the base class.
     */
    override val domainFlow: Flow<AssetUploadDomainState>
        get() = stateFlow

    /**
     * The ImageSelected branch suspends across both network calls before it sets a final UI state.
     */
    override suspend fun handleAction(action: ZenbeTixAction) {
        when (action) {
            is ZenbeTixAction.Back -> eventSubmitter(ZenbeTixEffect.NavigateBack)
            is ZenbeTixAction.DismissDialog -> {
                // Dismissing hides the dialog and closes it, while cancelling also hides it but
                // opens the picker instead.
                uiStateFlow.value = AssetUploadUiState.ImageUpload(false)
                eventSubmitter(ZenbeTixEffect.CloseDialog)
            }
            is ZenbeTixAction.CancelDialog -> {
                uiStateFlow.value = AssetUploadUiState.ImageUpload(false)
                eventSubmitter(ZenbeTixEffect.OpenPicker)
            }
            is ZenbeTixAction.ImageSelected -> {
                // Loading is set before the upload starts, so the screen shows progress for the
                // whole two-step call.
                uiStateFlow.value = AssetUploadUiState.Loading
                when (val lookupResult =
                    zenbeTixRepository.uploadBase64Image(action.image)) {
                    is LookupState.Error -> {
                        // Timeout is checked before the IO flag, so if both are set the timeout
                        // message wins; only the general error carries the server code.
                        val errorState = when {
                            lookupResult.isTimeout ->
                                AssetUploadUiState.Error(R.string.server_timeout)
                            lookupResult.isJavaIO ->
                                AssetUploadUiState.Error(R.string.javaIO_error)
                            else -> AssetUploadUiState.Error(
                                R.string.general_server_error,
                                lookupResult.code
                            )
                        }
                        uiStateFlow.value = errorState
                    }
                    is LookupState.Success -> {
                        val uploadUrl = lookupResult.url
                        // The search receives the URL returned by the upload; BadImageQuality and
                        // NoResultsFound both show Loaded with that image and no asset list,
                        // differing only in the quality flag.
                        when (val searchResult =
                            zenbeTixRepository.uploadImageUrl(uploadUrl)) {

                            is SearchState.BadImageQuality -> uiStateFlow.value =
                                AssetUploadUiState.Loaded(
                                    assetImageUrl = uploadUrl,
                                    isImageQualityBad = true
                                )
                            is SearchState.NoResultsFound -> uiStateFlow.value =
                                AssetUploadUiState.Loaded(
                                    assetImageUrl = uploadUrl,
                                    isImageQualityBad = false
                                )
                            is SearchState.Error -> {
                                val errorState = when {
                                    searchResult.isTimeout ->
                                        AssetUploadUiState.Error(R.string.server_timeout)
                                    searchResult.isJavaIO ->
                                        AssetUploadUiState.Error(R.string.javaIO_error)
                                    else -> AssetUploadUiState.Error(
                                        R.string.general_server_error,
                                        searchResult.code
                                    )
                                }
                                uiStateFlow.value = errorState
                            }
                            is SearchState.Success -> {
                                val successResult = searchResult.assetSearchResult
                                // The raw assets are stored before the UI models are built, and
                                // map keeps their order, so a row's position in the shown list
                                // matches its index here.
                                mutableState.value =
                                    AssetUploadDomainState(successResult.assets)
                                // scoreVal is matched exactly and case-sensitively, so any other
                                // text becomes LOW; a scoreNumber of 0.876 becomes 87.6, rounds to
                                // 88 and is shown as "88%".
                                val uiAssets =
                                    successResult.assets.map { asset ->
                                        val scoreType = when (asset.externalData.scoreVal) {
                                            "High" -> AssetUploadUiState.Loaded.ScoreType.HIGH
                                            "Medium" -> AssetUploadUiState.Loaded.ScoreType.MEDIUM
                                            else -> AssetUploadUiState.Loaded.ScoreType.LOW
                                        }

                                        // Match score shown as a rounded percentage
                                        AssetUploadUiState.Loaded.AssetUiModel(
                                            name = asset.displayName,
                                            imageUrl = asset.pictureUrl,
                                            scorePercentage = "${(asset.externalData.scoreNumber * 100).roundToInt()}%",
                                            scoreType = scoreType,
                                        )
                                    }

                                // numOfMatches is taken from the search's total, not counted from
                                // the mapped list.
                                uiStateFlow.value = AssetUploadUiState.Loaded(
                                    assets = uiAssets,
                                    assetImageUrl = uploadUrl,
                                    numOfMatches = successResult.total
                                )
                            }
                        }
                    }
                }
            }
            is ZenbeTixAction.Close -> eventSubmitter(ZenbeTixEffect.NavigateBack)
            is ZenbeTixAction.OpenUrl -> eventSubmitter(
                ZenbeTixEffect.OpenUrl(action.url)
            )
            is ZenbeTixAction.ShowDialog -> uiStateFlow.value =
                AssetUploadUiState.ImageUpload(true)
            is ZenbeTixAction.AssetClicked -> {
                val assets = getState().value.domainState.assets
                // Matches the tapped row by its position in the shown list, falling back to the
                // display name, where with duplicate names the earliest asset wins.
                // It throws NoSuchElementException if no stored asset has that name, for example
                // when no search has succeeded yet.
                val loaded = uiStateFlow.value as? AssetUploadUiState.Loaded
                // The match uses identity (===), so only the exact model instance from the current
                // Loaded state is found; an equal copy, or a UI state that is not Loaded, gives
                // -1.
                val index = loaded?.assets?.indexOfFirst { it === action.asset } ?: -1
                // getOrNull(-1) returns null, which sends the lookup to the name fallback.
                val clicked = assets.getOrNull(index) ?: assets.first {
                    it.displayName == action.asset.name
                }
                // The effect carries the domain Asset, not the UI model that was tapped.
                eventSubmitter(ZenbeTixEffect.AssetSelected(clicked))
            }
            is ZenbeTixAction.Dismiss -> eventSubmitter(ZenbeTixEffect.NavigateBack)
        }
    }
}
