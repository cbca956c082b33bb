package com.calvelia.nfresponder.apis.features.editgroup.presentation

import zenbelor.ui.components.UserUiModel

/**
 * OnScreenCreated carries the channel type and entity id. Events are grouped by the screen that
 * sends them: edit group or add new people.
 */
sealed class EditGroupEvent {
    // Screen init
    data class OnScreenCreated(val channelType: String, val entityId: Long) : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()

    // Edit group screen
    data object OnBackClicked : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data class OnGroupNameChanged(val groupName: String) : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data object OnPinButtonClicked : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data object OnMuteButtonClicked : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data object OnDeleteGroupClicked : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    /**
     * This is kept apart from OnDeleteGroupClicked so the click and its confirmation arrive as two
     * separate events.
     */
    data object OnDeleteGroupConfirmed : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data object OnAddMoreMembersClicked : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data class OnNameRemoveClicked(val user: UserUiModel) : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()

    // Add new people screen
    data class OnSearchQueryChanged(val query: String) : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data class OnAddMemberClicked(val user: UserUiModel) : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
}
