/*
 * Wraps the fragment's attachment opening as a plain function value, so invoking it with a
 * Message2.Attachment passes that attachment to MessageReaderFragment.openAttachment.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.Message2

class AttachmentClickHandler(private val fragment: MessageReaderFragment) : Function1<Message2.Attachment, Unit> {

    override fun invoke(attachment: Message2.Attachment) {
        onAttachmentClicked(attachment)
    }

    fun onAttachmentClicked(attachment: Message2.Attachment) {
        fragment.openAttachment(attachment)
    }
}
