/*
 * Runs the asset lookup screen's logic. domainFlow turns the source's list of lookup options into
 * AssetLookUpState, with VIDEO_LOOK_UP shown only when a permission is granted. handleAction takes
 * the screen's actions. LoadAssets only asks the source to refresh, and the list reaches the
 * screen only through the source's next emission. A clicked option becomes a one-off event, which
 * the screen maps to a navigation callback.
 */
package com.calvelia.nfresponder.apis.features.assetlookup.search.ui

import app.assetlookup.AssetLookUpAction
import app.assetlookup.AssetLookUpEvent
import app.assetlookup.AssetLookUpState
import app.assetlookup.UiAssetLookUpState
import com.calvelia.nfresponder.apis.features.config.model.AssetLookUpValue
import com.calvelia.nfresponder.apis.model.configuration.datastructs.Permissions
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import app.assets.AssetLookupSource

class AssetLookUpViewModel(
    private val configRepository: AssetLookupSource,
    private val permissionResolver: PermissionProfileResolver
) : BaseViewModel<UiAssetLookUpState, AssetLookUpState, AssetLookUpAction, AssetLookUpEvent>(
    initialUiState = UiAssetLookUpState(),
    initialDomainState = AssetLookUpState()
) {

    override suspend fun handleAction(action: AssetLookUpAction) {
        when (action) {
            is AssetLookUpAction.OnAssetClick -> dispatchLookUpValue(action.asset)
            AssetLookUpAction.LoadAssets -> refreshConfig()
            // Changes only the loading flag in the UI state. The domain list and any refresh
            // started by LoadAssets are left as they are.
            AssetLookUpAction.StopLoading -> uiStateFlow.update { it.withLoading(false) }
        }
    }

    /**
     * VIDEO_LOOK_UP is hidden unless zenbeTixVideo is granted, e.g. [ASSET_NEAR_ME,
     * VIDEO_LOOK_UP] becomes [ASSET_NEAR_ME]. The permission is checked again on each emission, so
     * a change shows only when the source emits a new list.
     */
    override val domainFlow: Flow<AssetLookUpState> get() {
        return configRepository.observeAssetLookups().map { list ->
            val visibleList = if (permissionResolver.isGranted(Permissions.PermissionIds.zenbeTixVideo)) {
                list
            } else {
                list.filter { it != AssetLookUpValue.VIDEO_LOOK_UP }
            }
            AssetLookUpState(visibleList)
        }
    }

    private fun refreshConfig() {
        // Nothing is read back here. The options shown come from observeAssetLookups in
        // domainFlow.
        configRepository.refresh()
    }

    private fun dispatchLookUpValue(value: AssetLookUpValue) {
        // Each option maps to exactly one event. For example, QR_CODE_BARCODE sends Refresh, which
        // AssetLookUpScreen routes to onQrCodeClick.
        when (value) {
            AssetLookUpValue.ASSET_NEAR_ME -> eventSubmitter(AssetLookUpEvent.Idle)
            AssetLookUpValue.QR_CODE_BARCODE -> eventSubmitter(AssetLookUpEvent.Refresh)
            AssetLookUpValue.PERSON_LOOK_UP -> eventSubmitter(AssetLookUpEvent.Cancel)
            AssetLookUpValue.VIDEO_LOOK_UP -> eventSubmitter(AssetLookUpEvent.Done)
            AssetLookUpValue.EXTERNAL_DATABASE -> eventSubmitter(AssetLookUpEvent.Retry)
        }
    }
}
