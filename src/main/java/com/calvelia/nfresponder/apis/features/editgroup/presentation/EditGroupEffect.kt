/*
 * Effects the screen handles once: a toast, going back, showing the delete dialog, or reporting a
 * deleted group.
 */
package com.calvelia.nfresponder.apis.features.editgroup.presentation

sealed class EditGroupEffect {
    data class ShowToast(val message: String) : EditGroupEffect()
    data object GoBack : EditGroupEffect()
    data object ShowDeleteGroupDialog : EditGroupEffect()
    data object GroupDeleted : EditGroupEffect()
}
