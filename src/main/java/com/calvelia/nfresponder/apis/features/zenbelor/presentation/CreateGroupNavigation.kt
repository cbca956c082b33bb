/*
 * Sealed set of navigation targets: opening a chat for a given channel, opening the create-group
 * screen, or going back.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.presentation

import com.calvelia.nfresponder.apis.features.channels.model.Channel

sealed class CreateGroupNavigation {
    data class OpenChatScreen(val channel: Channel) : CreateGroupNavigation()

    data object OpenCreateGroupScreen : CreateGroupNavigation()
    data object GoBack : CreateGroupNavigation()
}
