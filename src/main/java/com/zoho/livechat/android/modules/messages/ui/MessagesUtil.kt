package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Builds the messages that the visitor sends from the chat screen. */
object MessagesUtil {

    /** The chat a screenshot taken now is to be shared in. */
    @Volatile
    var screenshotChatId: String? = null
        private set

    @JvmStatic
    fun setScreenshotChatId(chatId: String?) {
        screenshotChatId = chatId
    }

    /**
     * A visitor's message in [chat] with [text], sent at [time] (also its id), from [cuid] named [name]; null
     * without a chat.
     */
    @JvmStatic
    @JvmOverloads
    fun createMessage(
        chat: SalesIQChat?,
        text: String?,
        time: Long,
        cuid: String?,
        name: String?,
        replyTo: Message.RespondedMessage? = null,
        type: Message.Type = Message.Type.Text,
        status: Message.Status = Message.Status.Sending,
    ): Message? {
        chat ?: return null
        return Message(
            chat.convID, chat.visitorid, chat.chid ?: chat.convID ?: return null, type, status, time.toString(),
            time.toString(), text, clientTime = time, serverTime = time, sender = cuid, displayName = name,
            cuid = cuid, replyTo = replyTo,
        )
    }

    @JvmStatic
    @JvmOverloads
    fun createMessage(
        chat: SalesIQChat?,
        text: String?,
        time: Long,
        cuid: String?,
        name: String?,
        replyTo: String?,
        type: Message.Type = Message.Type.Text,
        status: Message.Status = Message.Status.Sending,
    ): Message? = createMessage(chat, text, time, cuid, name, null as Message.RespondedMessage?, type, status)

    /** A message of [chat] from the sender [fid] (the visitor when empty), with a label resource for its text. */
    @JvmStatic
    fun buildMessage(
        chat: SalesIQChat?,
        data: String?,
        time: Long,
        cuid: String?,
        name: String?,
        fid: String?,
        type: Message.Type,
        status: Message.Status,
        labelResId: Int? = null,
    ): Message? = createMessage(chat, data, time, cuid, name, null as Message.RespondedMessage?, type, status)
        ?.copy(sender = fid?.takeIf { it.isNotEmpty() } ?: cuid, labelResId = labelResId)

    /** [meta] as sent in the conversation [conversationId]: a form message. */
    @JvmStatic
    fun buildMeta(conversationId: String?, meta: Message.Meta): Message.Meta = meta.copy(isFormMessage = true)
}
