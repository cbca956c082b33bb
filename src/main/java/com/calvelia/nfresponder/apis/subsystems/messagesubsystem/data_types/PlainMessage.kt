/*
 * An outgoing message of kind MESSAGE; all other behaviour comes from OutgoingMessage.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types

class PlainMessage : OutgoingMessage() {
    override fun initKind() {
        kind = MessageKind.MESSAGE
    }
}
