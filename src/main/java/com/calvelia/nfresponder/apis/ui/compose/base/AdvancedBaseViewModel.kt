package com.calvelia.nfresponder.apis.ui.compose.base

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import app.snackbar.SnackbarStateHolder

open class AdvancedBaseViewModel<UiState, DomainState, Action, Event>(
    initialUiState: UiState,
    initialDomainState: DomainState,
    private val popupManager: SnackbarStateHolder
) : BaseViewModel<UiState, DomainState, Action, Event>(
    initialUiState = initialUiState,
    initialDomainState = initialDomainState,
) {

    /**
     * Combined with this empty flow, getState() never emits and keeps its initial value.
     */
    override val domainFlow: Flow<DomainState> = emptyFlow()
}
