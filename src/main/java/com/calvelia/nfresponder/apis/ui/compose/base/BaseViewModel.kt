/*
 * Generic view model that merges a mutable UI state with a domain flow supplied by a subclass into
 * one StateFlow, and carries actions and events through shared flows. Actions sent through
 * actionSubmitter are emitted in viewModelScope and collected by a coroutine started in init,
 * which hands each one to handleAction. Events are emitted to eventFlow for the UI to collect.
 */
package com.calvelia.nfresponder.apis.ui.compose.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger
import app.resources.ViewModelState

abstract class BaseViewModel<UiState, DomainState, Action, Event>(
    initialUiState: UiState,
    initialDomainState: DomainState
) : ViewModel() {

    val uiStateFlow: MutableStateFlow<UiState> = MutableStateFlow(initialUiState)

    /**
     * Lazy because domainFlow is abstract: a subclass's property is not yet initialized while this
     * constructor runs, so the combined flow must be built on the first getState() call.
     */
    private val stateLazy: Lazy<StateFlow<ViewModelState<UiState, DomainState>>> =
        lazy {
            uiStateFlow.combine(domainFlow) { ui: UiState, domain: DomainState ->
                Logger.e("update state: ui: $ui, domain: $domain")
                ViewModelState(ui, domain)
            }.stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = ViewModelState(initialUiState, initialDomainState)
            )
        }

    /**
     * No replay or buffer: a value emitted while no collector is subscribed is dropped, and emit
     * otherwise suspends until collectors take it.
     */
    private val actionFlow: MutableSharedFlow<Action> = MutableSharedFlow()
    val eventFlow: MutableSharedFlow<Event> = MutableSharedFlow()

    abstract val domainFlow: Flow<DomainState>

    init {
        collectActions()
    }

    private fun collectActions() =
        viewModelScope.launch {
            // Actions are handled one at a time, so a slow handleAction holds back the actions
            // behind it.
            actionFlow.collect {
                Logger.e("action collected: $it")
                handleAction(it)
            }
        }

    // Called for every collected action; does nothing by default.
    open suspend fun handleAction(action: Action) { }

    fun getState(): StateFlow<ViewModelState<UiState, DomainState>> = stateLazy.value

    val state: StateFlow<ViewModelState<UiState, DomainState>>
        /**
         * The JVM name avoids a clash between this getter and the getState() function, which would
         * otherwise share one signature.
         */
        @JvmName("stateFlow") get() = getState()

    /**
     * Each submission launches its own coroutine, so callers never suspend while the emit waits
     * for the collector.
     */
    val actionSubmitter: (Action) -> Unit = {
        viewModelScope.launch {
            Logger.e("action submitted: $it")
            actionFlow.emit(it)
        }
    }

    val eventSubmitter: (Event) -> Unit = {
        viewModelScope.launch {
            Logger.e("event submitted: $it")
            eventFlow.emit(it)
        }
    }
}
