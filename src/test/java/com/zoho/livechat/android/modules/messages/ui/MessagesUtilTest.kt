package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A visitor's message built with the message it replies to, given by its id, keeps that reply; one without, none. */
class MessagesUtilTest {

    @Test
    fun aReplyKeepsTheMessageItRepliesTo() {
        val chat = SalesIQChat("conv-1", "chat-1", "visitor-1", 1L, SalesIQChat.STATUS_OPEN)
        val reply = MessagesUtil.createMessage(chat, "Yes, that one", 2L, "visitor-1", "Robin", "m1", Message.Type.Text, Message.Status.Sending)
        assertEquals("m1", reply?.repliedMessageId)
        val plain = MessagesUtil.createMessage(chat, "Hello", 3L, "visitor-1", "Robin", "", Message.Type.Text, Message.Status.Sending)
        assertNull(plain?.replyTo)
    }
}
