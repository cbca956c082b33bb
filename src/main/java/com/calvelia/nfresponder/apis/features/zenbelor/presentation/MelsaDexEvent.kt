package com.calvelia.nfresponder.apis.features.zenbelor.presentation

import zenbelor.ui.components.UserUiModel

/**
 * User actions on the ad hoc group screens.
 */
sealed class MelsaDexEvent {
    data class OnSearchQueryChanged(val query: String) : MelsaDexEvent()
    data object OnNextClicked : MelsaDexEvent()
    data object OnCancelClicked : MelsaDexEvent()
    data object OnBackClicked : MelsaDexEvent()
    /**
     * Both this and OnNameRemoveClicked carry the whole UserUiModel rather than an id, so the
     * handler gets the tapped user as is.
     */
    data class OnNameClicked(val user: UserUiModel) : MelsaDexEvent()
    data class OnNameRemoveClicked(val user: UserUiModel) : MelsaDexEvent()
    data class OnGroupNameChanged(val newGroupName: String) : MelsaDexEvent()
    data object OnCreateGroupClicked : MelsaDexEvent()
}
