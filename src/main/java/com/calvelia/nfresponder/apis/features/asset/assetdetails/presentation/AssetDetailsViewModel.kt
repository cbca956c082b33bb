package com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation

import app.search.ActivityLog
import app.asset.api.CreateAssetRequest
import app.asset.api.CreateAssetResponse
import asset.remote.AssetRepository
import assetstate.AssetScreenState
import com.calvelia.nfresponder.apis.features.asset.domain.Asset
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AssetDetailsViewModel(
    private val assetLookupRepository: AssetRepository,
) : BaseViewModel<AssetDetailsState, AssetScreenState, AssetDetailsAction, AssetDetailsEffect>(
    initialUiState = AssetDetailsState(
        isLoading = true,
    ),
    initialState = AssetScreenState()
) {
    /**
     * Sole writable holder of the domain state; others see it only read-only through domainFlow.
     */
    private val assetState = MutableStateFlow(AssetScreenState())

    private val assetStateView = assetState.asStateFlow()

    private suspend fun createAsset(asset: Asset): Result<CreateAssetResponse> {
        val cmd = CreateAssetRequest(
            message = CreateAssetRequest.AssetRequest(
                assetExternalId = asset.assetExternalId,
                orgId = ConfigurationStore.instance.orgId,
                assetCategory = asset.assetCategory,
                assetFirstName = asset.displayName.substringBefore(" "),
                assetLastName = asset.displayName.substringAfterLast(" ", ""),
                pictureUrl = asset.pictureUrl,
                assetComment = asset.externalData.comment,
                base64PictureUrl = asset.pictureUrl
            )
        )
        return assetLookupRepository.createAsset(cmd)
    }

    override suspend fun handleAction(action: AssetDetailsAction) {
        when (action) {
            is AssetDetailsAction.BackPressed -> eventSubmitter(AssetDetailsEffect.GoBack)
            is AssetDetailsAction.Reset -> uiStateFlow.update { it.copy(isError = false) }
            is AssetDetailsAction.ImageClicked -> eventSubmitter(AssetDetailsEffect.OpenImage(action.url))
            is AssetDetailsAction.AssetLoaded -> {
                // A newly loaded asset replaces the whole domain state, including any id stored by
                // an earlier create.
                assetState.update { AssetScreenState(action.asset) }
                uiStateFlow.update {
                    // Built fresh rather than copied, so any field not listed here goes back to
                    // its default.
                    AssetDetailsState(
                        isLoading = false,
                        externalId = action.asset.assetId,
                        displayName = action.asset.displayName,
                        details = AssetDetailsState.DetailsTabUiModel(
                            imageUrl = action.asset.pictureUrl,
                            qrCodeUrl = action.asset.externalData.s3Url,
                            notes = action.asset.externalData.comment
                        ),
                        links = AssetDetailsState.LinksTabUiModel(
                            links = action.asset.externalData.links
                        ),
                        files = AssetDetailsState.GalleryTabUiModel(
                            files = action.asset.externalData.gallery
                        ),
                        logs = AssetDetailsState.LogsTabUiModel(
                            isLoading = false
                        )
                    )
                }
            }

            AssetDetailsAction.LinksTabResumed -> {
                createAssetIfMissing()
                // Read after the create step, so the id check sees whatever that step left in the
                // state.
                val asset = state.value.data.asset
                // With no id, for example when creation failed, no screen opens and the error flag
                // stays set.
                if (asset != null && asset.assetId != null) {
                    eventSubmitter(AssetDetailsEffect.OpenLinks(asset))
                }
            }

            AssetDetailsAction.GalleryTabResumed -> {
                createAssetIfMissing()
                val asset = state.value.data.asset
                if (asset != null && asset.assetId != null) {
                    eventSubmitter(AssetDetailsEffect.OpenGallery(asset))
                }
            }

            AssetDetailsAction.LogTabResumed -> onLogTabResumed()
        }
    }

    // Registers the asset on the server when it has no id yet, then stores the returned id.
    private suspend fun createAssetIfMissing() {
        val asset = state.value.data.asset
        if (asset != null && asset.assetId == null) {
            // Set before the network call; both the failure and the success branch clear it again.
            uiStateFlow.update { it.copy(isLoading = true) }
            val result = createAsset(asset)
            result.onFailure {
                uiStateFlow.update {
                    it.copy(isLoading = false, isError = true)
                }
            }
            result.onSuccess { response ->
                assetState.update {
                    // A null response still stores id 0, which is non-null, so later tab resumes
                    // skip creation and open the tab.
                    AssetScreenState(asset.copy(assetId = response?.assetId ?: 0L))
                }
                uiStateFlow.update {
                    it.copy(isLoading = false)
                }
            }
        }
    }

    private suspend fun onLogTabResumed() {
        val asset = state.value.data.asset
        if (asset == null) {
            return
        }
        val assetId = asset.assetId
        // Logs are fetched only for an asset that already has an id; this tab never creates one.
        if (assetId != null) {
            uiStateFlow.update {
                it.copy(logs = AssetDetailsState.LogsTabUiModel(isLoading = true))
            }
            val result = assetLookupRepository.getAssetFiles(assetId)
            result.onSuccess { logs ->
                val entries = logs.map {
                    when (it) {
                        is ActivityLog.LogEntry -> AssetDetailsState.LogsTabUiModel.LogEntry.SimpleLogEntry(
                            title = it.logName,
                            icon = it.actionIconUrl,
                            logTime = formatLogTime(it.logTime),
                            location = it.location
                        )

                        is ActivityLog.Incident -> AssetDetailsState.LogsTabUiModel.LogEntry.IncidentLogEntry(
                            title = it.incidentId + " - " + it.incidentKindDesc,
                            action = it.actionDescription,
                            icon = it.incidentKindIconUrl,
                            actionIcon = it.actionIconUrl,
                            logTime = formatLogTime(it.logTime),
                            location = it.location
                        )
                    }
                }
                uiStateFlow.update {
                    it.copy(logs = AssetDetailsState.LogsTabUiModel(isLoading = false, logs = entries))
                }
            }
            result.onFailure {
                uiStateFlow.update {
                    // On failure, previously shown entries are replaced with an empty, non-loading
                    // model.
                    it.copy(logs = AssetDetailsState.LogsTabUiModel(isLoading = false))
                }
            }
        }
    }
    private fun formatLogTime(logTime: Instant): String {
        // Built on every call from the current default locale and zone, so a change to either
        // applies to the next entry.
        val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())
        val timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())

        // Date and time are placed on two lines, each in the short localized style.
        return dateFormatter.format(logTime)+"\n" + timeFormatter.format(logTime)
    }

    override val domainFlow: Flow<AssetScreenState>
        get() = assetStateView

}
