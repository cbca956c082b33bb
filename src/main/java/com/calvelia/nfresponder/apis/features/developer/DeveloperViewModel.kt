/*
 * Turns repository policies into domain state for the developer screen and handles its actions:
 * Close emits a DeveloperEvent, and Sync refreshes policies while toggling a loading flag in the
 * UI state. Any other action is ignored.
 */
package com.calvelia.nfresponder.apis.features.developer

import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import app.developer.DeveloperAction
import app.developer.DeveloperDomainState
import app.developer.DeveloperEvent
import app.developer.DeveloperUiState
import app.policy2.PolicyRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class DeveloperViewModel(
    private val repo: PolicyRepository,
) : BaseViewModel<DeveloperUiState, DeveloperDomainState, DeveloperAction, Any>(
    DeveloperUiState(),
    DeveloperDomainState()
) {

    /**
     * Each list emitted by repo.policies() becomes a fresh DeveloperDomainState holding only
     * orgPolicies.
     */
    override val domainFlow: Flow<DeveloperDomainState> = repo.policies().map { policies ->
        DeveloperDomainState(
            orgPolicies = policies
        )
    }

    override suspend fun handleAction(
        action: DeveloperAction
    ) {
        when (action) {
            DeveloperAction.Close -> {
                eventSubmitter(DeveloperEvent)
            }

            DeveloperAction.Sync -> {
                syncPolicies()
            }

            else -> {}
        }
    }

    /**
     * Runs in order: isLoading goes true, a one-second wait, repo.sync(true), then isLoading goes
     * false, so the flag covers both the wait and the sync.
     */
    private suspend fun syncPolicies() {

        uiStateFlow.update {
            it.copy(isLoading = true)
        }

        delay(1000)
        repo.sync(true)

        uiStateFlow.update {
            it.copy(isLoading = false)
        }

    }
}
