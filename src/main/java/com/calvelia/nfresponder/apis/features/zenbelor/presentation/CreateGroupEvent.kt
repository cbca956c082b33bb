/*
 * Sealed set of user actions for the create-group screen: search text changes, picking a user,
 * confirming group creation and going back.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.presentation

import zenbelor.ui.components.UserUiModel

sealed class CreateGroupEvent {
    data class OnSearchQueryChanged(val query: String) : CreateGroupEvent()
    data class OnNameClicked(val user: UserUiModel): CreateGroupEvent()
    data object OnCreateGroupClicked : CreateGroupEvent()
    data object OnBackClicked : CreateGroupEvent()
}
