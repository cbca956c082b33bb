package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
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
        labelResId: Int? = null,
    ): Message? {
        chat ?: return null
        return Message(
            chat.convID, chat.visitorid, chat.chid ?: chat.convID ?: return null, type, status, time.toString(),
            time.toString(), text, clientTime = time, serverTime = time, sender = cuid, displayName = name,
            cuid = cuid, replyTo = replyTo, labelResId = labelResId,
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
    ): Message? = createMessage(chat, text, time, cuid, name, replyTo?.takeIf { it.isNotEmpty() }?.let { Message.RespondedMessage(repliedMessageId = it) }, type, status)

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

    /**
     * The line an info message shows, such as "Anna joined the chat" or "Anna transferred the chat to Ben", from its
     * [info]'s mode and users; the names in bold when [boldNames]. Null when the mode is unknown and there is no user
     * to name. [chatStatus] is the chat's state, which the texts do not depend on yet.
     */
    @JvmStatic
    fun getInfoMessageText(context: Context?, chatStatus: Int, info: Message.InfoMessage, boldNames: Boolean): Spannable? {
        val actor = info.operationUser?.name?.takeIf { it.isNotBlank() }
        val target = info.targetUser?.name?.takeIf { it.isNotBlank() }
        val text = when (info.mode?.lowercase()) {
            "join", "joined", "accept", "accepted", "pickup" -> actor?.let { "$it joined the chat" }
            "leave", "left" -> actor?.let { "$it left the chat" }
            "transfer", "transferred" -> when {
                actor != null && target != null -> "$actor transferred the chat to $target"
                target != null -> "The chat was transferred to $target"
                else -> actor?.let { "$it transferred the chat" }
            }
            "invite", "invited" -> if (actor != null && target != null) "$actor invited $target" else target?.let { "$it was invited" }
            "end", "ended", "close", "closed" -> actor?.let { "$it ended the chat" } ?: "The chat has ended"
            "missed" -> "The chat was missed"
            else -> info.mode?.takeIf { it.isNotBlank() }?.let { mode -> listOfNotNull(actor, mode.replace('_', ' '), target).joinToString(" ") }
        } ?: return null
        val spannable = SpannableString(text)
        if (boldNames) {
            for (name in listOfNotNull(actor, target)) {
                val start = text.indexOf(name)
                if (start >= 0) spannable.setSpan(StyleSpan(Typeface.BOLD), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannable
    }

    /** [meta] as sent in the conversation [conversationId]: a form message. */
    @JvmStatic
    fun buildMeta(conversationId: String?, meta: Message.Meta): Message.Meta = meta.copy(isFormMessage = true)
}
