/*
 * Drives the edit-group screen: it loads a group's channel and details into UI state and turns
 * user events into repository calls. handleAction dispatches each event. Renaming, adding and
 * removing members all go through updateGroup, which sends the whole member set and, on success,
 * reloads the screen through loadScreenData. The cached channel is set only by a successful load,
 * so pin, mute, delete and group updates return early until ScreenCreated has been handled. Member
 * search is debounced and checked against latestQuery so that results for an outdated query are
 * not shown.
 */
package com.calvelia.nfresponder.apis.features.editgroup.presentation

import androidx.lifecycle.viewModelScope
import app.melsadex.SearchResultMapper
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepo
import com.calvelia.nfresponder.apis.features.map.util.debounce
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import com.calvelia.nfresponder.apis.utils.resource.Resource
import groups.GroupService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

class EditGroupViewModel(
    private val channelsRepo: ChannelsRepo,
    private val userSearchResultMapper: SearchResultMapper,
    private val melsaDexRepository: GroupService,
) : BaseViewModel<EditGroupUiState, Unit, EditGroupEvent, EditGroupEffect>(
    initialUiState = EditGroupUiState(), initialDomainState = Unit
) {

    /**
     * Emits a single Unit, so the domain state never changes and all screen data lives in the UI
     * state.
     */
    override val domainFlow: Flow<Unit> = flow { emit(Unit) }
    /**
     * Stays null until loadScreenData succeeds and is replaced on every later successful load.
     */
    private var channel: Channel? = null

    /**
     * Updated on every SearchQueryChanged, including short queries, so searches already in flight
     * can tell whether they are still current.
     */
    private var latestQuery = ""

    /**
     * Runs after a 750 ms debounce. The query is checked again here because latestQuery may have
     * moved on while the call was waiting.
     */
    private val debouncedSearch = debounce<String>(750, viewModelScope) { query ->
        if (query != latestQuery) return@debounce
        uiStateFlow.update { it.copy(isLoading = true) }
        // Users that are already members of the group are left out of the results
        val results = melsaDexRepository.searchGroups(query)
            .filter { result -> state.value.uiState.members.none { member -> member.id == result.id.toLong() } }

        val uiModels = results.map { userSearchResultMapper.mapUser(it, query) }
        uiStateFlow.update {
            // A query shortened meanwhile has cleared the results; they stay cleared.
            if (query != latestQuery) return@update it.copy(isLoading = false)
            it.copy(isLoading = false, searchQuery = query, searchResults = uiModels)
        }
    }

    override suspend fun handleAction(action: EditGroupEvent) {
        when (action) {
            is EditGroupEvent.ScreenCreated -> loadScreenData(action.channelType, action.entityId)
            is EditGroupEvent.GroupNameChanged -> saveGroup(action)
            is EditGroupEvent.PinButtonClicked -> handlePinButtonClicked()
            is EditGroupEvent.MuteButtonClicked -> handleMuteButtonClicked()
            is EditGroupEvent.NameRemoveClicked -> removeMember(action)

            is EditGroupEvent.SearchQueryChanged -> {
                latestQuery = action.query
                // Queries of at least three characters start a search. Shorter ones, such as "ab",
                // clear both the query and the results at once.
                if (action.query.isNotEmpty() && action.query.length >= 3) debouncedSearch(action.query)
                else uiStateFlow.update { it.copy(searchQuery = "", searchResults = emptyList()) }
            }

            is EditGroupEvent.AddMemberClicked -> addMember(action)
            is EditGroupEvent.AddMoreMembersClicked -> {
                // Only switches the screen mode. Search state is left as it is until the user goes
                // back.
                uiStateFlow.update {
                    it.copy(
                        screenType = EditGroupUiState.ScreenType.ADD_PEOPLE,
                    )
                }
            }

            is EditGroupEvent.BackClicked -> handleBack()
            is EditGroupEvent.DeleteGroupClicked -> eventSubmitter(EditGroupEffect.ShowDeleteGroupDialog)
            is EditGroupEvent.DeleteGroupConfirmed -> deleteGroup()
        }
    }

    /**
     * A set is used, so adding someone who is already listed, or the current user, does not create
     * a duplicate id.
     */
    private suspend fun addMember(action: EditGroupEvent.AddMemberClicked) {
        val userIds = state.value.uiState.members.map { it.id }.toMutableSet().apply {
            add(action.user.id)
            add(ConfigurationStore.getInstance().userId)
        }
        updateGroup(name = state.value.uiState.groupName, userIds = userIds)
    }

    private fun handleBack() {
        // On the add-people page, Back returns to the edit page and clears the search. Anywhere
        // else it asks the screen to close.
        if (state.value.uiState.screenType == EditGroupUiState.ScreenType.ADD_PEOPLE) {
            uiStateFlow.update {
                it.copy(
                    screenType = EditGroupUiState.ScreenType.EDIT_GROUP,
                    searchQuery = "",
                    searchResults = emptyList()
                )
            }
        } else {
            eventSubmitter(EditGroupEffect.GoBack)
        }
    }

    /**
     * Sends the new name with the unchanged member set. The current user's id is added in case it
     * is missing from the members.
     */
    private suspend fun saveGroup(action: EditGroupEvent.GroupNameChanged) {
        val userIds = state.value.uiState.members.map { it.id }.toMutableSet().apply {
            add(ConfigurationStore.getInstance().userId)
        }
        updateGroup(name = action.groupName, userIds = userIds)
    }

    private suspend fun handleMuteButtonClicked() {
        val channel = channel ?: return
        uiStateFlow.update { it.copy(isLoading = true) }
        // The requested state is the opposite of the one shown. The shown state is then taken from
        // the repository result, cast to Boolean.
        val isMuting = !state.value.uiState.isGroupMuted
        val result = channelsRepo.setChannelNotificationsMuted(channel, isMuting)

        if (result.status == Resource.Status.SUCCESS) {
            uiStateFlow.update { it.copy(isLoading = false, isGroupMuted = result.data as Boolean) }
        } else {
            uiStateFlow.update { it.copy(isLoading = false) }
        }
    }

    private suspend fun handlePinButtonClicked() {
        val channel = channel ?: return
        uiStateFlow.update { it.copy(isLoading = true) }
        val result = channelsRepo.setChannelPinned(channel)

        if (result.status == Resource.Status.SUCCESS) {
            // The pinned flag is read back from the cached channel's isPinned after the call, not
            // from the result data.
            uiStateFlow.update { it.copy(isLoading = false, isGroupPinned = channel.isPinned) }
        } else {
            uiStateFlow.update { it.copy(isLoading = false) }
            eventSubmitter(EditGroupEffect.ShowToast("Something went wrong, please try again."))
        }
    }

    /**
     * The current user's id is added after the removal. Removing yourself, for example user 1 from
     * {1, 2, 3}, still sends {1, 2, 3}.
     */
    private suspend fun removeMember(action: EditGroupEvent.NameRemoveClicked) {
        val userIds = state.value.uiState.members.map { it.id }.toMutableSet().apply {
            remove(action.user.id)
            add(ConfigurationStore.getInstance().userId)
        }
        updateGroup(name = state.value.uiState.groupName, userIds = userIds)
    }

    private suspend fun deleteGroup() {
        val channel = channel ?: return
        uiStateFlow.update { it.copy(isLoading = true) }
        val result = melsaDexRepository.deleteGroup(channel.channelType, channel.entityId)
        // On success, isLoading stays true and three effects are sent in order: a toast,
        // GroupDeleted, then GoBack.
        if (result.isSuccess) {
            eventSubmitter(EditGroupEffect.ShowToast("Group deleted successfully."))
            eventSubmitter(EditGroupEffect.GroupDeleted)
            eventSubmitter(EditGroupEffect.GoBack)
        } else {
            uiStateFlow.update { it.copy(isLoading = false) }
            eventSubmitter(EditGroupEffect.ShowToast("Something went wrong, please try again."))
        }
    }

    /**
     * Both repository calls run one after the other, and both must succeed. Otherwise the user
     * sees a toast and the screen closes.
     */
    private suspend fun loadScreenData(channelType: String, entityId: Long) {
        uiStateFlow.update { it.copy(isLoading = true) }
        val channelsResource = channelsRepo.getChannels()
        val channelInfoResource = channelsRepo.getChannelDetails(channelType, entityId)
        if (channelsResource.status == Resource.Status.SUCCESS && channelInfoResource.status == Resource.Status.SUCCESS) {
            val channels = channelsResource.data as Iterable<Channel>
            // first throws NoSuchElementException if no channel matches both the type and the
            // entity id.
            val channel = channels.first { it.channelType == channelType && it.entityId == entityId }
            this.channel = channel
            val channelInfoData = channelInfoResource.data as ChannelDetails
            // Deleting and editing are only allowed to the owner of the group
            val canDelete = channel.canRemove && channelInfoData.creatorId.toLong() == ConfigurationStore.getInstance().userId
            // Both flags require that the signed-in user created the group. canEdit also requires
            // the channel's own canEdit flag, and canDelete requires canRemove.
            val isOwner = channelInfoData.creatorId.toLong() == ConfigurationStore.getInstance().userId
            val canEdit = (this.channel?.canEdit ?: false) && isOwner
            val userId = ConfigurationStore.getInstance().userId
            // Members are sorted by name, and the current user is marked. Any existing search
            // results for people who are now members are dropped, so a user who was just added
            // disappears from the list.
            uiStateFlow.update {
                it.copy(
                    isLoading = false,
                    groupName = channelInfoData.name,
                    members = channelInfoData.groupMembers.map { user ->
                        userSearchResultMapper.mapMember(user, "")
                            .copy(isCurrentUser = user.userId.toLong() == userId)
                    }.sortedBy { member -> member.name },
                    membersCount = channelInfoData.membersCount,
                    isGroupPinned = this.channel?.isPinned ?: false,
                    isGroupMuted = this.channel?.isMuteNotifications ?: false,
                    shouldShowDeleteButton = canDelete,
                    searchResults = state.value.uiState.searchResults.filter { result ->
                        channelInfoData.groupMembers.none { member ->
                            member.userId.toLong() == result.id
                        }
                    },
                    canEdit = canEdit,
                )
            }
        } else {
            eventSubmitter(EditGroupEffect.ShowToast("Something went wrong, please try again."))
            eventSubmitter(EditGroupEffect.GoBack)
        }
    }

    /**
     * Calls createGroup with the existing channel's type and entity id. A null result means
     * failure. Any other result triggers a reload using the returned type and id, which also
     * refreshes the cached channel.
     */
    private suspend fun updateGroup(name: String, userIds: Set<Long>) {
        val channel = channel ?: return
        uiStateFlow.update { it.copy(isLoading = true) }
        val result = melsaDexRepository.createGroup(
            channel.channelType,
            channel.entityId,
            name,
            userIds
        )
        if (result != null) {
            loadScreenData(result.type, result.id.toLong())
        } else {
            // Clearing isLoading here is needed because only the success path reaches
            // loadScreenData, which clears it itself.
            uiStateFlow.update { it.copy(isLoading = false) }
            eventSubmitter(EditGroupEffect.ShowToast("Something went wrong, please try again."))
        }
    }
}
