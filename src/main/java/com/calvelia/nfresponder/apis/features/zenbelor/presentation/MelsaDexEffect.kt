package com.calvelia.nfresponder.apis.features.zenbelor.presentation

import com.calvelia.nfresponder.apis.features.channels.model.Channel

/**
 * One-time side effects of the ad hoc group flow.
 */
sealed class MelsaDexEffect {

    /**
     * Carries the Channel itself, so the receiver needs no further lookup.
     */
    data class OpenChatScreen(val channel: Channel) : MelsaDexEffect()

    data object GoBack : MelsaDexEffect()

    data object CloseFlow : MelsaDexEffect()
}
