package com.zoho.livechat.android.ui.adapters.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import listeners.AttachmentActions
import listeners.InputCardListener
import prefs.AppPrefs

/**
 * The base of the chat's message rows: it keeps the chat and message a row shows, the row's container and status
 * layouts, its listeners, and shows the delivery state of the visitor's messages. The compiled card rows call its
 * members under short names too (F1, o0, a0...), which lead to the same members.
 */
open class MessagesBaseViewHolder @JvmOverloads constructor(
    itemView: View,
    private var attachmentActions: AttachmentActions? = null,
) : RecyclerView.ViewHolder(itemView) {

    private var chat: SalesIQChat? = null
    private var message: Message? = null
    private var containerLayout: ConstraintLayout? = null
    private var contentLayout: ConstraintLayout? = null
    private var inputCardListener: InputCardListener? = null
    private var messageTextView: TextView? = null

    fun getContext(): Context = itemView.context

    fun getChat(): SalesIQChat? = chat

    fun getMessage(): Message? = message

    fun getAttachmentActions(): AttachmentActions? = attachmentActions

    fun getInputCardListener(): InputCardListener? = inputCardListener

    fun setInputCardListener(listener: InputCardListener?) {
        inputCardListener = listener
    }

    /** The layout around the whole row. */
    fun setContainerLayout(layout: ConstraintLayout?) {
        containerLayout = layout
    }

    /** The layout that holds the row's content and its status. */
    fun setContentLayout(layout: ConstraintLayout?) {
        contentLayout = layout
        containerLayout = containerLayout ?: layout
    }

    fun getContainerLayout(): ConstraintLayout? = containerLayout

    fun getContentLayout(): ConstraintLayout? = contentLayout

    fun setMessageTextView(textView: TextView?) {
        messageTextView = textView
    }

    fun getMessageTextView(): TextView? = messageTextView

    /** Messages from anyone but the visitor are shown on the operator's side. */
    fun isOperatorMessage(): Boolean {
        val message = message ?: return true
        val sender = message.sender ?: return true
        return !(sender == message.cuid || sender.startsWith("$") || sender == chat?.visitorid)
    }

    /** Whether the chat's markup is applied to message texts. */
    open fun shouldFormatText(): Boolean = true

    fun isFormattingEnabled(): Boolean = shouldFormatText()

    fun getMessageTextOptions(): Boolean = shouldFormatText()

    /** The corner radius of the message bubbles. */
    fun getCornerRadius(): Float = AppPrefs.dpToPx(12).toFloat()

    /** The bubble's corners, rounded on all sides except the one towards the sender. */
    fun getCornerRadii(): FloatArray {
        val r = getCornerRadius()
        val small = AppPrefs.dpToPx(4).toFloat()
        return if (isOperatorMessage()) floatArrayOf(small, small, r, r, r, r, r, r) else floatArrayOf(r, r, small, small, r, r, r, r)
    }

    /** The padding inside a bubble. */
    fun getContentPadding(): Int = AppPrefs.dpToPx(8)

    /** Shows [message] of [chat]; rows that show more override this and call it first. */
    open fun bindMessage(chat: SalesIQChat?, message: Message) {
        this.chat = chat
        this.message = message
    }

    open fun bind(chat: SalesIQChat?, message: Message) = bindMessage(chat, message)

    /** Shows the delivery state of a visitor's message in [statusIcon]; operators' messages have none. */
    open fun updateStatus(message: Message, isGroupedMessage: Boolean, statusIcon: ImageView?) {
        statusIcon ?: return
        if (isOperatorMessage() || isGroupedMessage) {
            statusIcon.visibility = View.GONE
            return
        }
        statusIcon.visibility = View.VISIBLE
        statusIcon.alpha = when (message.status) {
            Message.Status.Sending, Message.Status.Uploading -> 0.4f
            Message.Status.Failure -> 0.2f
            else -> 1f
        }
        statusIcon.contentDescription = message.status.name
    }

    /** Called when a message's comment changed, to show it again. */
    open fun onCommentChanged(message: Message) {
        this.message = message
    }

    open fun A0(): MobilistenTextView? = null

    // The short names of the compiled card rows.
    open fun F1(chat: SalesIQChat?, message: Message) = bindMessage(chat, message)
    open fun r1(message: Message, isGroupedMessage: Boolean, statusIcon: ImageView?) = updateStatus(message, isGroupedMessage, statusIcon)
    fun K1(layout: ConstraintLayout?) = setContentLayout(layout)
    fun U1(listener: InputCardListener?) = setInputCardListener(listener)
    fun a0(): Context = getContext()
    fun o0(): Message? = getMessage()
    fun N0(): TextView? = getMessageTextView()
    fun w1(): Boolean = shouldFormatText()
    fun U0(): Int = getContentPadding()
    fun R0(): View? = containerLayout
    fun q0(): View? = contentLayout
}
