/*
 * Holds one immutable snapshot of both edit-group screens, where screenType picks the one shown,
 * and every field has an empty or false default, so EditGroupUiState() is a valid starting state.
 */
package com.calvelia.nfresponder.apis.features.editgroup.presentation

import zenbelor.ui.components.UserUiModel

data class EditGroupUiState(
    val isLoading: Boolean = false,
    val screenType: com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupUiState.ScreenType = ScreenType.EDIT_GROUP,
    val groupName: String = "",

    // Edit group screen
    val members: List<UserUiModel> = emptyList(),
    val membersCount: Int = 0,
    val isGroupPinned: Boolean = false,
    val isGroupMuted: Boolean = false,
    val shouldShowDeleteButton: Boolean = false,

    // Add new people screen
    val searchQuery: String = "",
    val searchResults: List<UserUiModel> = emptyList(),

    val canEdit: Boolean = false
) {
    /**
     * Starts at EDIT_GROUP by default.
     */
    enum class ScreenType {
        EDIT_GROUP,
        ADD_PEOPLE
    }
}
