package com.zoho.livechat.android.ui.adapters.viewholder

import android.content.Context
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.livechat.android.utils.UploadUtil
import listeners.AttachmentActions
import listeners.InputCardListener
import prefs.AppPrefs
import viewutils.ViewBackgroundUtil

/**
 * The base of the chat's message rows: it keeps the chat and message a row shows, the row's container and status
 * layouts, its listeners, and shows the delivery state of the visitor's messages.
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

    /**
     * Draws the eye to the row at [position] (the one a scroll was asked to land on): its background flashes a
     * translucent tint that fades out over a second.
     */
    fun highlightMessage(position: Int) {
        if (bindingAdapterPosition != RecyclerView.NO_POSITION && bindingAdapterPosition != position) return
        val animator = android.animation.ValueAnimator.ofInt(0x55, 0)
        animator.duration = 1000L
        animator.addUpdateListener { itemView.setBackgroundColor(android.graphics.Color.argb(it.animatedValue as Int, 128, 128, 128)) }
        animator.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                itemView.background = null
            }
        })
        animator.start()
    }

    open fun getCardTimeView(): MobilistenTextView? = null

    // The parts and looks that the card rows share.

    /** The screen's actions, for the rows that open or retry what a message carries. */
    fun getMessageActions(): AttachmentActions? = attachmentActions

    fun setParentLayout(layout: ConstraintLayout?) = setContentLayout(layout)

    /** Replaces the message the row shows, without drawing it again. */
    fun updateMessage(message: Message) {
        this.message = message
    }

    /** The row's time label, its "edited" label and the edited one's twin; rows that have them override these. */
    open fun getTimeView(): MobilistenTextView? = null

    open fun getEditedTextView(): MobilistenTextView? = null

    open fun getCardEditedTextView(): MobilistenTextView? = getEditedTextView()

    /** The sender's row above the bubble, the icon beside it and its frame, the time label, the footer, the delivery icon. */
    fun getHeaderView(): View? = itemView.findViewById(R.id.siq_message_header)

    fun getIconView(): ImageView? = itemView.findViewById(R.id.siq_message_icon)

    fun getIconContainer(): View? = itemView.findViewById(R.id.siq_message_icon_container)

    fun getTimeTextView(): TextView? = itemView.findViewById(R.id.siq_message_time_text_view)

    fun getFooterView(): View? = itemView.findViewById(R.id.siq_message_footer)

    fun getMessageStatusView(): ImageView? = itemView.findViewById(R.id.siq_message_status_view)

    /** Shows the delivery state of [message] in the row's delivery icon. */
    fun showMessageStatus(message: Message) = updateStatus(message, false, getMessageStatusView())

    /** Only the visitor's own messages show a delivery state. */
    fun canUpdateStatus(): Boolean = message != null && !isOperatorMessage()

    /** The space above a file's comment. */
    fun getCommentTopMargin(): Int = getContentPadding()

    /** The narrowest a card row is drawn: 60% of the screen's width. */
    fun getMinimumContentWidth(): Int = (itemView.resources.displayMetrics.widthPixels * 0.6f).toInt()

    /** A long press on a part of the row counts as a long press on the row, where the screen offers its actions. */
    fun getLongClickListener(): View.OnLongClickListener = View.OnLongClickListener { itemView.performLongClick() }

    /** The view that a tap on the row's content lands on. */
    fun getTapTarget(): View = contentLayout ?: itemView

    /** The bubble's corner radius and the vertical spacing inside the card chips, in pixels. */
    fun getCornerRadiusPx(): Int = getCornerRadius().toInt()

    fun getCardItemSpacing(): Int = AppPrefs.dpToPx(6)

    /** Fills [layout] with the theme colour [colorAttr], with the bubble's corners. */
    fun applyBackgroundColor(layout: View?, colorAttr: Int) {
        layout ?: return
        ViewBackgroundUtil.setRoundedBackground(layout, ThemeUtils.resolveColor(layout.context, colorAttr), getCornerRadii())
    }

    /** Gives the send button [button] the theme colour [colorAttr] with corners of [radius] pixels. */
    fun setButtonBackground(button: RelativeLayout?, radius: Int, colorAttr: Int) {
        button ?: return
        button.background = ThemeUtils.createBackgroundDrawable(0, ThemeUtils.resolveColor(button.context, colorAttr), radius.toFloat(), 0, 0)
    }

    /** Colours an input card's field from the theme. */
    fun applyInputStyle(field: EditText?) {
        field ?: return
        field.setTextColor(ThemeUtils.resolveColor(field.context, android.R.attr.textColorPrimary))
        field.setHintTextColor(ThemeUtils.resolveColor(field.context, android.R.attr.textColorSecondary))
    }

    /** Makes an input card's field a one-line field whose keyboard offers "done". */
    fun setupInputField(field: EditText?) {
        field ?: return
        field.maxLines = 1
        field.imeOptions = EditorInfo.IME_ACTION_DONE
        if (field.inputType == InputType.TYPE_NULL) field.inputType = InputType.TYPE_CLASS_TEXT
    }

    /** Shows [message]'s time in [timeView] when [showTime], else hides it. */
    fun setMessageTime(message: Message?, showTime: Boolean, timeView: TextView?) {
        timeView ?: return
        if (message != null && showTime) {
            timeView.text = message.getFormattedClientTime()
            timeView.visibility = View.VISIBLE
        } else {
            timeView.visibility = View.GONE
        }
    }

    fun bindTimeView(message: Message?, showTime: Boolean, timeView: TextView?) = setMessageTime(message, showTime, timeView)

    /** Lets the links in a card's text be tapped, in the theme's accent colour. */
    fun setupTextView(textView: TextView?) {
        textView ?: return
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setLinkTextColor(ThemeUtils.getAccentColor(textView.context))
    }

    /** Tells the visitor to pick at least [minSelection] options before sending. */
    fun showMinimumSelectionToast(minSelection: Int) {
        val text = itemView.resources.getString(R.string.siq_card_minimum_selection, minSelection)
        Toast.makeText(itemView.context, text, Toast.LENGTH_SHORT).show()
    }

    /** Shows a file message's comment under the file, its time and whether it was edited. */
    open fun bindAttachmentMessage(message: Message) {
        this.message = message
        messageTextView?.let { textView ->
            val comment = message.comment
            if (message.hasComment && !comment.isNullOrEmpty()) {
                textView.text = comment
                textView.visibility = View.VISIBLE
            } else {
                textView.visibility = View.GONE
            }
        }
        getTimeView()?.text = message.getFormattedClientTime()
        getEditedTextView()?.visibility = if (message.isEdited) View.VISIBLE else View.GONE
    }

    /**
     * The tap on a file's action icon: a failed file is sent again, a file on its way up is stopped (and shown as
     * failed), any other is asked for. [onResult] gets whether the row must be drawn again, and the message as it is now.
     */
    fun handleAttachmentAction(chat: SalesIQChat?, message: Message?, actionIcon: ImageView?, actions: AttachmentActions?, onResult: (Boolean, Message) -> Unit) {
        message ?: return
        when {
            Message.Status.isFailed(message.status) -> {
                actions?.onRetry(message)
                onResult(false, message)
            }
            message.status == Message.Status.Uploading || message.status == Message.Status.Sending -> {
                UploadUtil.cancelUpload(chat?.chid ?: message.chatId, message.id)
                actionIcon?.setImageResource(R.drawable.salesiq_ic_resend)
                onResult(true, message.copy(status = Message.Status.Failure))
            }
            else -> {
                actions?.onAttachmentRequest(message)
                onResult(false, message)
            }
        }
    }

    open fun bindCard(chat: SalesIQChat?, message: Message) = bindMessage(chat, message)
    open fun updateCardStatus(message: Message, isGroupedMessage: Boolean, statusIcon: ImageView?) = updateStatus(message, isGroupedMessage, statusIcon)
}
