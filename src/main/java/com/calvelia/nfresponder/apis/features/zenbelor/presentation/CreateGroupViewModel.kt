/*
 * Drives a two-step group creation flow: first picking people through a text search, then naming
 * the group and creating it. Every action arrives in handleAction, which either updates
 * uiStateFlow or sends an effect through eventSubmitter. handleSearchQuery and the debounced
 * search share latestQuery, so an answer to an outdated query is dropped. domainFlow emits a
 * single Unit, so the UI state is built only from actions.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.presentation

import app.melsadex.SearchResultMapper
import androidx.lifecycle.viewModelScope
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.map.util.debounce
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import groups.GroupService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

class CreateGroupViewModel(
    private val melsaDexRepository: GroupService,
    private val userSearchResultMapper: SearchResultMapper
) : BaseViewModel<CreateGroupUiState, Unit, MelsaDexEvent, MelsaDexEffect>(
    CreateGroupUiState(),
    Unit
) {

    /**
     * A single Unit is emitted, so no domain data ever feeds the state; all changes come from
     * handleAction.
     */
    override val domainFlow: Flow<Unit> = flow {
        emit(Unit)
    }

    /**
     * Holds the most recent text typed. handleSearchQuery sets it before calling the debounced
     * search, which compares against it to drop stale queries.
     */
    private var latestQuery = ""

    /**
     * The query is checked against latestQuery twice: once before the service call and once after
     * it returns. This way, results for text the user has since changed never replace the current
     * state.
     */
    private val debouncedSearch = debounce<String>(750, viewModelScope) { query ->
        if (query != latestQuery) return@debounce
        uiStateFlow.update {
            it.copy(isLoading = true)
        }
        val results = melsaDexRepository.searchGroups(query)
        uiStateFlow.update { currentState ->
            if (query != latestQuery) return@update currentState
            val formattedResults =
                results.map { item ->
                    userSearchResultMapper.mapUser(
                        user = item,
                        query = query
                    )
                }
            // People already selected are removed from the results, so nobody is offered twice.
            // For example, if the selection holds id 7 and the service returns ids 7 and 9, only 9
            // is shown.
            val availableResults = formattedResults.filter { item ->
                currentState.selectedPeople.none { it.id == item.id }
            }
            currentState.copy(
                isLoading = false,
                searchQuery = query,
                searchResults = availableResults
            )
        }
    }

    /**
     * A name the user typed always wins. Otherwise the title is derived from the selection. For
     * example, selecting Ana, Ben and Cy gives "Ana + 3", and an empty selection gives the fixed
     * prompt text.
     */
    private fun buildGroupTitle(state: CreateGroupUiState): String {
        return if (state.isGroupNameEdited) {
            state.groupName
        } else if (state.selectedPeople.isEmpty()) {
            "Add More Members"
        } else if (state.selectedPeople.size == 1) {
            state.selectedPeople.first().name
        } else {
            state.selectedPeople.first().name + " + ${state.selectedPeople.size}"
        }
    }

    private suspend fun createGroup() {
        // While a request is in flight, isLoading turns repeated taps into no-ops.
        if (state.value.uiState.isLoading) return // in progress
        uiStateFlow.update {
            it.copy(isLoading = true)
        }
        try {
            val groupTitle = state.value.uiState.groupName
            val newUserIds = state.value.uiState.selectedPeople.map { it.id }
            // When the service returns null, no navigation happens; only the loading flag is
            // cleared in finally.
            val channel = melsaDexRepository.addUsersToGroup(
                groupTitle = groupTitle, userIds = newUserIds
            )
            if (channel != null) {
                // The Channel starts with zero counts and null message fields. copy then fills its
                // id, external id, name and type from the returned group.
                val newChannel = Channel(
                    externalId = "0",
                    unreadMessagesCount = 0,
                    lastMessageType = 0,
                    lastMessageSender = null,
                    latestMessage = null
                ).copy(
                    entityId = channel.id.toLong(),
                    externalId = channel.externalId,
                    channelName = channel.name,
                    channelType = channel.type
                )
                eventSubmitter(MelsaDexEffect.OpenChatScreen(newChannel))
            }
        } finally {
            // Runs even if addUsersToGroup throws, so the screen is never left stuck in loading.
            uiStateFlow.update {
                it.copy(isLoading = false)
            }
        }
    }

    private suspend fun handleSearchQuery(action: MelsaDexEvent.SearchQueryChanged) {
        val searchQuery = action.query
        latestQuery = searchQuery
        // Queries shorter than three characters skip the service and clear the query and results.
        // For example, "ab" clears the list, while "abc" goes to the debounced search.
        if (searchQuery.isNotEmpty() && searchQuery.length >= 3) {
            debouncedSearch.invoke(searchQuery)
        } else {
            uiStateFlow.update { currentState ->
                currentState.copy(
                    isLoading = false,
                    searchQuery = "",
                    searchResults = emptyList()
                )
            }
        }
    }

    override suspend fun handleAction(action: MelsaDexEvent) {
        when (action) {
            is MelsaDexEvent.BackClicked -> {
                // go back to picking people
                if (state.value.uiState.screen == CreateGroupUiState.ScreenType.FINALIZE_GROUP_CREATION) {
                    uiStateFlow.update {
                        it.copy(screen = CreateGroupUiState.ScreenType.PICK_PEOPLE)
                    }
                } else {
                    eventSubmitter(MelsaDexEffect.GoBack)
                }
            }

            is MelsaDexEvent.CancelClicked -> {
                eventSubmitter(MelsaDexEffect.CloseFlow)
            }

            is MelsaDexEvent.CreateGroupClicked -> {
                createGroup()
            }

            is MelsaDexEvent.NameClicked -> {
                // Moves the tapped user from the search results into the selection.
                uiStateFlow.update { currentState ->
                    currentState.copy(
                        selectedPeople = state.value.uiState.selectedPeople + action.user,
                        searchResults = state.value.uiState.searchResults.filter { it.id != action.user.id }
                    )
                }
            }

            is MelsaDexEvent.NameRemoveClicked -> {
                uiStateFlow.update { currentState ->
                    currentState.copy(
                        searchResults = state.value.uiState.searchResults + action.user,
                        selectedPeople = state.value.uiState.selectedPeople.filter { it.id != action.user.id },
                    )
                }
                // This must run after the removal above, so the derived title reflects the reduced
                // selection. An edited name is kept unchanged.
                uiStateFlow.update { currentState ->
                    currentState.copy(
                        groupName = buildGroupTitle(currentState)
                    )
                }

            }

            is MelsaDexEvent.NextClicked -> {
                // The title is computed before switching to the finalize screen, so that screen
                // opens with a suggested name.
                uiStateFlow.update { currentState ->
                    currentState.copy(
                        groupName = buildGroupTitle(state.value.uiState),
                        screen = CreateGroupUiState.ScreenType.FINALIZE_GROUP_CREATION
                    )
                }
            }

            is MelsaDexEvent.SearchQueryChanged -> {
                handleSearchQuery(action)
            }

            is MelsaDexEvent.GroupNameChanged -> {
                // Setting isGroupNameEdited makes every later buildGroupTitle call keep the typed
                // name.
                uiStateFlow.update { currentState ->
                    currentState.copy(
                        groupName = action.groupName,
                        isGroupNameEdited = true,
                    )
                }
            }

        }
    }
}
