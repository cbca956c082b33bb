/*
 * Delivery states keyed by server integers, with range checks that rely on the integers rising
 * from pending to replied.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types

enum class MessageState(val serverEnum: Int) {
    NONE(-1), MESSAGE_PENDING_TO_SEND(1), MESSAGE_SENT(2), MESSAGE_RECEIVED(3), MESSAGE_READ(4), USER_REPLIED(
        5
    );

    val isBeforeUserReply: Boolean
        get() = serverEnum < USER_REPLIED.serverEnum

    val isReadOrLater: Boolean
        get() = serverEnum >= MESSAGE_READ.serverEnum

    companion object StateLookup {
        /**
         * Unknown codes map to NONE, whose -1 also makes isBeforeUserReply true.
         */
        fun fromServerState(serverSideState: Int): MessageState {
            return MessageState.entries.firstOrNull { serverSideState == it.serverEnum } ?: NONE
        }
    }
}
