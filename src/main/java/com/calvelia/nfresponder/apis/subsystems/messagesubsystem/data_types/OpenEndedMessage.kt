/*
 * An outgoing open-ended question; it only sets the kind.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types

class OpenEndedMessage : OutgoingMessage() {
    override fun initKind() {
        kind = MessageKind.OPEN_ENDED_QUESTION
    }
}
