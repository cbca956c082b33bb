/*
 * Base view model with a fixed domain state: domainFlow emits only the initial domain state, so
 * changes to uiStateFlow are the only source of updates to BaseViewModel's combined state. It also
 * takes a snackbar state holder.
 */
package com.calvelia.nfresponder.apis.ui.compose.base

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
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
     * Emits the initial domain state once, so getState() follows UI state changes.
     */
    override val domainFlow: Flow<DomainState> = flowOf(initialDomainState)
}
