/*
 * Drives the asset details screen: it keeps the asset in its own state flow, which it exposes to
 * the base view model as the domain flow, and it writes what the screen shows into uiStateFlow.
 * The Init action loads both states from the given asset. The two menu actions first register the
 * asset on the server if it has no id, and then send a navigation effect. Refresh loads the
 * asset's activity logs into the logs tab. The menu and refresh paths read the asset back through
 * state.value.domainState, so they do nothing until that state holds an asset.
 */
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
    initialDomainState = AssetScreenState()
) {
    /**
     * Holds the asset shown on the screen. Init replaces it, and so does a successful server
     * creation, which stores the returned id.
     */
    private val assetState = MutableStateFlow(AssetScreenState())

    private val assetStateView = assetState.asStateFlow()

    private suspend fun createAsset(asset: Asset): Result<CreateAssetResponse> {
        // The display name is split on spaces: "Ana Maria Lopez" gives firstName "Ana" and
        // lastName "Lopez", so middle words are dropped. A single word "Ana" gives firstName "Ana"
        // and an empty lastName. The picture URL is sent both as pictureUrl and as s3url.
        val cmd = CreateAssetRequest(
            asset = CreateAssetRequest.AssetRequest(
                externalId = asset.assetExternalId,
                orgId = ConfigurationStore.instance.orgId,
                assetCategory = asset.assetCategory,
                firstName = asset.displayName.substringBefore(" "),
                lastName = asset.displayName.substringAfterLast(" ", ""),
                pictureUrl = asset.pictureUrl,
                comment = asset.externalData.comments,
                s3url = asset.pictureUrl
            )
        )
        return assetLookupRepository.createAsset(cmd)
    }

    override suspend fun handleAction(action: AssetDetailsAction) {
        // Back and Close both close the screen. Menu only hides the error dialog that a failed
        // creation can show.
        when (action) {
            is AssetDetailsAction.Back, is AssetDetailsAction.Close -> eventSubmitter(AssetDetailsEffect.Close)
            is AssetDetailsAction.Menu -> uiStateFlow.update { it.copy(shouldShowErrorDialog = false) }
            is AssetDetailsAction.ImageClicked -> eventSubmitter(AssetDetailsEffect.OpenZoomableImage(action.url))
            is AssetDetailsAction.Init -> {
                // Replaces the domain asset and rebuilds the whole UI state from it. Any
                // AssetDetailsState field not passed here, such as the log entries, goes back to
                // its default.
                assetState.update { AssetScreenState(action.asset) }
                uiStateFlow.update {
                    AssetDetailsState(
                        isLoading = false,
                        assetId = action.asset.assetId,
                        name = action.asset.displayName,
                        detailsTabState = AssetDetailsState.DetailsTabUiModel(
                            imageUrl = action.asset.pictureUrl,
                            dynamicInfo = action.asset.externalData.dynamicFields,
                            comments = action.asset.externalData.comments
                        ),
                        linksTabState = AssetDetailsState.LinksTabUiModel(
                            watchLists = action.asset.externalData.watchlists
                        ),
                        galleryTabState = AssetDetailsState.GalleryTabUiModel(
                            imageUrls = action.asset.externalData.imageUrls
                        ),
                        logTabState = AssetDetailsState.LogsTabUiModel(
                            isLoading = false
                        )
                    )
                }
            }

            AssetDetailsAction.MenuFirst -> {
                // Creation has to finish first: the id check below depends on state.value already
                // holding any id that createAssetIfMissing stored. If creation fails, the id stays
                // null, so no effect is sent and the error dialog shows instead.
                createAssetIfMissing()
                val asset = state.value.domainState.asset
                if (asset != null && asset.assetId != null) {
                    eventSubmitter(AssetDetailsEffect.OpenNewIncident(asset))
                }
            }

            AssetDetailsAction.MenuSecond -> {
                // Same order as MenuFirst: the new log screen opens only once the asset has an id.
                createAssetIfMissing()
                val asset = state.value.domainState.asset
                if (asset != null && asset.assetId != null) {
                    eventSubmitter(AssetDetailsEffect.OpenNewLog(asset))
                }
            }

            // Reloads the logs tab from the server.
            AssetDetailsAction.Refresh -> onLogTabResumed()
        }
    }

    // Registers the asset on the server when it has no id yet, then stores the returned id.
    private suspend fun createAssetIfMissing() {
        val asset = state.value.domainState.asset
        // Acts only for an asset that exists but has no id. An asset that already has an id is not
        // sent to the server again.
        if (asset != null && asset.assetId == null) {
            uiStateFlow.update { it.copy(isLoading = true) }
            val result = createAsset(asset)
            result.onFailure {
                uiStateFlow.update {
                    it.copy(isLoading = false, shouldShowErrorDialog = true)
                }
            }
            result.onSuccess { response ->
                assetState.update {
                    // A null response or null id is stored as 0, so the asset then counts as
                    // created and later menu actions won't try to create it again.
                    AssetScreenState(asset.copy(assetId = response?.assetId ?: 0L))
                }
                uiStateFlow.update {
                    it.copy(isLoading = false)
                }
            }
        }
    }

    /**
     * Loads the asset's logs into the logs tab. With no asset, or an asset without an id, it
     * returns without showing a loading indicator.
     */
    private suspend fun onLogTabResumed() {
        val asset = state.value.domainState.asset
        if (asset == null) {
            return
        }
        val assetId = asset.assetId
        if (assetId != null) {
            uiStateFlow.update {
                it.copy(logTabState = AssetDetailsState.LogsTabUiModel(isLoading = true))
            }
            val result = assetLookupRepository.getAssetFiles(assetId)
            result.onSuccess { logs ->
                val entries = logs.map {
                    when (it) {
                        is ActivityLog.Log -> AssetDetailsState.LogsTabUiModel.LogItem.Log(
                            logName = it.logName,
                            actionIconUrl = it.actionIconUrl,
                            logTime = formatLogTime(it.logTime),
                            location = it.location
                        )

                        is ActivityLog.Incident -> AssetDetailsState.LogsTabUiModel.LogItem.Incident(
                            title = "${it.incidentId} - ${it.incidentKindDesc}",
                            actionDescription = it.actionDescription,
                            incidentKindIconUrl = it.incidentKindIconUrl,
                            actionIconUrl = it.actionIconUrl,
                            logTime = formatLogTime(it.logTime),
                            location = it.location
                        )
                    }
                }
                uiStateFlow.update {
                    it.copy(logTabState = AssetDetailsState.LogsTabUiModel(isLoading = false, logs = entries))
                }
            }
            result.onFailure {
                // On failure a fresh LogsTabUiModel with only isLoading set replaces the tab, so
                // entries loaded earlier are cleared.
                uiStateFlow.update {
                    it.copy(logTabState = AssetDetailsState.LogsTabUiModel(isLoading = false))
                }
            }
        }
    }
    /**
     * Formats the instant as a short date and a short time on two lines, using the device's
     * default locale and time zone. The formatters are built again on each call.
     */
    private fun formatLogTime(logTime: Instant): String {
        val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())
        val timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())

        return dateFormatter.format(logTime)+"\n" + timeFormatter.format(logTime)
    }

    /**
     * Hands the base view model a read-only view of assetState.
     */
    override val domainFlow: Flow<AssetScreenState>
        get() = assetStateView

}
