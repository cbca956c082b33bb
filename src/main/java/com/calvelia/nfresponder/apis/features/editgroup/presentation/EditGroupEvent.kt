/*
 * Lists the user actions and screen signals that the edit-group screens send to their presentation
 * layer as one sealed hierarchy, so a when over EditGroupEvent can cover every case without an
 * else branch.
 */
package com.calvelia.nfresponder.apis.features.editgroup.presentation

import zenbelor.ui.components.UserUiModel

sealed class EditGroupEvent {
    // Screen init
    data class ScreenCreated(val channelType: String, val entityId: Long) : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()

    // Edit group screen
    data object BackClicked : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    /**
     * Carries the full current text of the name field.
     */
    data class GroupNameChanged(val groupName: String) : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data object PinButtonClicked : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data object MuteButtonClicked : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data object DeleteGroupClicked : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    /**
     * A separate event from DeleteGroupClicked, so the tap and its confirmation reach the handler
     * as two distinct cases.
     */
    data object DeleteGroupConfirmed : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    data object AddMoreMembersClicked : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    /**
     * Carries the UserUiModel to remove from the group.
     */
    data class NameRemoveClicked(val user: UserUiModel) : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()

    // Add new people screen
    data class SearchQueryChanged(val query: String) : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
    /**
     * Carries the UserUiModel to add as a member.
     */
    data class AddMemberClicked(val user: UserUiModel) : com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent()
}
