/*
 * Routes a screen's user actions: back and create-group clicks go straight to navigation, a
 * clicked user opens the chat of the group found for that user, and typed queries drive a
 * debounced group search. The search path shares latestSearchQuery between handleSearch and the
 * debounced lambda, so handleSearch must record each query before any search runs, letting stale
 * results be dropped.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.presentation

import app.melsadex.MelsaDexUiState
import app.melsadex.SearchResultMapper
import androidx.lifecycle.viewModelScope
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.map.util.debounce
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import groups.GroupService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

class AdHocViewModel(
    private val melsaDexRepository: GroupService,
    private val userSearchResultMapper: SearchResultMapper,
) : BaseViewModel<MelsaDexUiState, Unit, CreateGroupEvent, CreateGroupNavigation>(
    initialUiState = MelsaDexUiState(),
    initialDomainState = Unit,
) {

    /**
     * A single Unit is emitted because this view model keeps no domain state; everything it shows
     * lives in the UI state.
     */
    override val domainFlow: Flow<Unit> = flow {
        emit(Unit)
    }


    override suspend fun handleAction(action: CreateGroupEvent) {
        when (action) {
            is CreateGroupEvent.OnSearchQueryChanged -> handleSearch(action)
            CreateGroupEvent.OnBackClicked -> eventSubmitter(CreateGroupNavigation.GoBack)
            is CreateGroupEvent.OnNameClicked -> handleNameClicked(action)
            CreateGroupEvent.OnCreateGroupClicked ->
                eventSubmitter(CreateGroupNavigation.OpenCreateGroupScreen)
        }
    }

    /**
     * Nothing is navigated when the lookup returns null.
     */
    private suspend fun handleNameClicked(action: CreateGroupEvent.OnNameClicked) {
        val group = melsaDexRepository.getUserGroups(action.user.id)

        group?.let {
            // Channel is first built with placeholder values for its required fields, then copy
            // replaces the identity fields with the group's, converting the group id to Long.
            val channel = Channel(
                externalId = "0",
                unreadMessagesCount = 0,
                lastMessageType = 0,
                lastMessageSender = null,
                latestMessage = null,
            ).copy(
                entityId = group.id.toLong(),
                externalId = group.externalId,
                channelName = group.name,
                channelType = group.type,
            )
            eventSubmitter(CreateGroupNavigation.OpenChatScreen(channel))
        }
    }


    private var latestSearchQuery = ""

    // Queries shorter than three characters clear the results instead of searching.
    private suspend fun handleSearch(action: CreateGroupEvent.OnSearchQueryChanged) {
        latestSearchQuery = action.query
        // For example "ab" resets the results and also blanks searchQuery, while "abc" is handed
        // to the debounced search.
        if (action.query.isEmpty() || action.query.length < 3) {
            uiStateFlow.update {
                it.copy(
                    isLoading = false,
                    searchQuery = "",
                    searchResults = emptyList(),
                )
            }
        } else {
            debouncedSearch(action.query)
        }
    }

    /**
     * Each run re-checks latestSearchQuery, so a term that has since been replaced never starts a
     * search.
     */
    private val debouncedSearch = debounce<String>(750L, viewModelScope) { searchTerm ->
        if (searchTerm != latestSearchQuery) return@debounce
        uiStateFlow.update { it.copy(isLoading = true) }
        val results = melsaDexRepository.searchGroups(searchTerm)
        // A query typed during the network call discards these results; isLoading stays true until
        // the newer query finishes or is cleared.
        if (searchTerm != latestSearchQuery) return@debounce
        uiStateFlow.update {
            it.copy(
                isLoading = false,
                searchQuery = searchTerm,
                searchResults = results.map { result ->
                    userSearchResultMapper.mapUser(result, searchTerm)
                },
            )
        }
    }


}
