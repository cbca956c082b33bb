/*
 * Each screen interaction is its own subclass, so a handler can branch over all of them with an
 * exhaustive when; actions without a payload are singleton data objects.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.presentation

import zenbelor.ui.components.UserUiModel

/**
 * User actions on the ad hoc group screens.
 */
sealed class MelsaDexEvent {
    data class SearchQueryChanged(val query: String) : MelsaDexEvent()
    data object NextClicked : MelsaDexEvent()
    data object CancelClicked : MelsaDexEvent()
    data object BackClicked : MelsaDexEvent()
    /**
     * Selecting and removing a member both carry the whole UserUiModel, not just an id.
     */
    data class NameClicked(val user: UserUiModel) : MelsaDexEvent()
    data class NameRemoveClicked(val user: UserUiModel) : MelsaDexEvent()
    data class GroupNameChanged(val groupName: String) : MelsaDexEvent()
    data object CreateGroupClicked : MelsaDexEvent()
}
