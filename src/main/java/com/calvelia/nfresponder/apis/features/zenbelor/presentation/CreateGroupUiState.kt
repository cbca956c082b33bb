/*
 * Holds the state of a two-step group-creation screen, from picking people to naming and
 * finalizing the group.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.presentation

import zenbelor.ui.components.UserUiModel

data class CreateGroupUiState(
    val isLoading: Boolean = false,
    val screen: ScreenType = ScreenType.PICK_PEOPLE,
    val searchQuery: String = "",
    val searchResults: List<UserUiModel> = emptyList(),
    val selectedPeople: List<UserUiModel> = emptyList(),
    val groupName: String = "",
    val isGroupNameEdited: Boolean = false
) {

    enum class ScreenType {
        PICK_PEOPLE,
        FINALIZE_GROUP_CREATION,
    }
}
