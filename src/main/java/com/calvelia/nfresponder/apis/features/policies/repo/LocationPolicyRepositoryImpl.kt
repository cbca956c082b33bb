/*
 * Holds the organisation's location policies in memory and picks the one that matches the current
 * app state. sync fetches policies over the network, filters them and hands them to
 * roomDataSource. The DB flow subscribed at construction then pushes each non-empty list into
 * policiesState, so network results reach policies() only through the DB. applyState chooses from
 * that list and falls back to Silent. reset clears the in-memory state and the synced flag.
 */
package com.calvelia.nfresponder.apis.features.policies.repo

import co.ApiDataSource
import com.calvelia.nfresponder.apis.features.policies.model.AppState
import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy
import com.calvelia.nfresponder.apis.features.policies.model.mapper.toDomainPolicyListAndNotDisabled
import app.policy.AppStatePolicyRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import logging.Logger
import app.policy2.PolicyRepository
import app.policy2.defaultPolicies

class LocationPolicyRepositoryImpl(
    private val apiDataSource: ApiDataSource,
    private val roomDataSource: AppStatePolicyRepository,
): PolicyRepository {
    /**
     * The network load, the DB subscription and the DB count all run in this scope on the IO
     * dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * It starts as Default, a value that applyState refuses to set, so Default is seen only before
     * the first applyState or reset.
     */
    private val policyState = MutableStateFlow<AppStatePolicy>(AppStatePolicy.Default)

    /**
     * It starts from defaultPolicies, so applyState has candidates before the DB emits anything.
     */
    private val policiesState = MutableStateFlow<List<AppStatePolicy>>(defaultPolicies)
    private val policies = policiesState.asStateFlow()

    override fun policies() = policies
    /**
     * This returns the current value only, not a flow of changes.
     */
    override fun get() = policyState.value

    /**
     * This is set only after both the fetch and the DB save succeed, and only resetState clears
     * it. It is written from the IO coroutine.
     */
    private var synced = false


    init {
        subscribeObservers()
    }

    /**
     * A forced sync always launches a load. A plain sync loads only while synced is false. Several
     * plain calls made before the first load finishes each launch their own load.
     */
    override fun sync(forceSync: Boolean) {
        when (forceSync) {
            true -> {
                Logger.logger("LocationPolicy5").log("Force sync")
                loadNetworkPolicies()
            }

            false -> {
                Logger.logger("LocationPolicy5").log("Sync")
                if (!synced) {
                    loadNetworkPolicies()
                }
            }
        }
    }

    private fun loadNetworkPolicies() {
        scope.launch {
            val settings = apiDataSource.getOrgPolicy()

            // When the fetch fails, nothing is saved and synced stays false, so the next plain
            // sync tries again.
            if (settings.isSuccess) {
                val result = settings.getOrThrow()

                Logger.logger("LocationPolicy5").log("$result")

                val policies = result.toDomainPolicyListAndNotDisabled()

                // policiesState is not updated here. The saved list comes back through the
                // refreshPolicies flow.
                val saveResult = roomDataSource.matchPolicyIds(policies)
                if (saveResult.isSuccess) {
                    Logger.logger("LocationPolicy5").log("Policies saved to DB: $policies")
                    synced = true
                }

                saveResult.onFailure {
                    Logger.logger("LocationPolicy5")
                        .log("Saving policies to DB failed with: $it")
                }
            }

            settings.onFailure {
                Logger.logger("LocationPolicy5").log("Fetching config failed with: $it")
            }
        }
    }

    private fun subscribeObservers() {

        // If this Result is a failure, no subscription is made and policiesState never receives DB
        // data.
        @Suppress("UNCHECKED_CAST")
        val policyFlow = roomDataSource.refreshPolicies() as Result<kotlinx.coroutines.flow.Flow<List<AppStatePolicy>>>

        policyFlow.onSuccess {
            it.onEach {
                Logger.logger("LocationPolicy5").log("DB POLICIES: $it")

                // Empty emissions are skipped so that an empty table does not clear the list.
                // After resetState empties the list, applyState(EnRoute) resolves to Silent until
                // the DB emits a non-empty list.
                if (it.isNotEmpty()) {
                    policiesState.update { _ ->
                        it
                    }
                }
            }.launchIn(scope)

        }
    }

    override fun applyState(state: AppState) {
        Logger.logger("LocationPolicy5").log("AppState set: $state")
        when (state) {
            // Here policyState is left as it was.
            AppState.Default -> Logger.logger("LocationPolicy5").log("Default mode can't be set")
            // The first InSOS entry in the list is used. If there is none, the result is Silent.
            // The next three branches follow the same pattern.
            AppState.InSOS -> policyState.update {
                policiesState.value.firstOrNull { it is AppStatePolicy.InSOS } ?: AppStatePolicy.Silent
            }

            AppState.EnRoute -> policyState.update {
                policiesState.value.firstOrNull { it is AppStatePolicy.EnRoute } ?: AppStatePolicy.Silent
            }

            AppState.OnScene -> policyState.update {
                policiesState.value.firstOrNull { it is AppStatePolicy.OnScene } ?: AppStatePolicy.Silent
            }

            AppState.Routine -> policyState.update {
                policiesState.value.firstOrNull { it is AppStatePolicy.Routine } ?: AppStatePolicy.Silent
            }

            AppState.Silent -> policyState.update {
                AppStatePolicy.Silent
            }
        }
    }

    /**
     * The in-memory state is cleared before returning. countPolicies then runs in the background,
     * and its result is not used here.
     */
    override fun reset() {
        resetState()
        scope.launch {
            roomDataSource.countPolicies()
        }
    }

    /**
     * This neither touches the DB nor cancels a load already running. A load that finishes after
     * this call can set synced back to true.
     */
    fun resetState() {
        policyState.update {
            AppStatePolicy.Silent
        }
        policiesState.update {
            listOf()
        }
        synced = false
    }

    companion object
}
