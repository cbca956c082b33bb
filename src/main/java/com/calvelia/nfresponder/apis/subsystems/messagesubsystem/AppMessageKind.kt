/*
 * Wraps the data-layer MessageKind in an app-level enum and maps it back; fromMessageKind turns
 * null, NONE or any kind not listed here into NONE.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageKind

enum class AppMessageKind(val messageKind: MessageKind) {
    NONE(MessageKind.NONE),
    MESSAGE(MessageKind.MESSAGE),
    OPEN_ENDED(MessageKind.OPEN_ENDED_QUESTION),
    MULTIPLE_CHOICE(MessageKind.MULTIPLE_CHOICE_QUESTION);

    companion object {
        fun fromMessageKind(messageKind: MessageKind?) = when (messageKind) {
            MessageKind.MESSAGE -> MESSAGE
            MessageKind.OPEN_ENDED_QUESTION -> OPEN_ENDED
            MessageKind.MULTIPLE_CHOICE_QUESTION -> MULTIPLE_CHOICE
            else -> NONE
        }
    }
}
