package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageDesc

/**
 * Lets an attachment click be passed as a function value, forwarding to the fragment's
 * onItemClicked.
 */
class AttachmentClickHandler(private val fragment: MessageReaderFragment) : Function1<MessageDesc.Attachment, Unit> {

    override fun invoke(p0: MessageDesc.Attachment) {
        onAttachmentClicked(p0)
    }

    fun onAttachmentClicked(p0: MessageDesc.Attachment) {
        fragment.onItemClicked(p0)
    }
}
