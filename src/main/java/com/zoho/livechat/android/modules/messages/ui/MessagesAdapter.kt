package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.chat.card.LogButtonViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import formatters.TextFormatter
import images.ImageLoader
import listeners.AttachmentActions
import listeners.MessageActionListener
import prefs.AppPrefs
import viewutils.FileSizeFormatter

/**
 * The rows of the chat: a bubble per message (the visitor's on the end side, the others' on the start side), a
 * line for info messages, and a spinner for each null entry, which stands for messages still loading. With
 * [reverseLayout] the list is shown newest first from the bottom, as the chat's layout manager lays it out.
 */
class MessagesAdapter(
    messages: List<Message?>,
    @set:JvmName("setChatValue") var chat: SalesIQChat?,
    private val reverseLayout: Boolean,
    private var listener: AttachmentActions?,
    private val onMessagesBound: ((Boolean) -> Unit)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<Message?> = messages

    /** What the visitor has typed so far into the input card of the last message ("value"), kept while its row is recycled. */
    private var inputValues: java.util.Hashtable<String, String>? = null

    fun getInputValues(): java.util.Hashtable<String, String>? = inputValues

    fun setInputValues(values: java.util.Hashtable<String, String>?) {
        inputValues = values
    }

    fun setListener(listener: AttachmentActions?) {
        this.listener = listener
    }

    fun setChat(chat: SalesIQChat?) {
        this.chat = chat
        notifyDataSetChanged()
    }

    /** Only the chat that the rows read changes; the rows are bound again by whoever needs it. */
    fun updateChat(chat: SalesIQChat?) {
        this.chat = chat
    }

    /** Replaces the rows; call notifyDataSetChanged afterwards. */
    fun setList(messages: List<Message?>) {
        items = messages
    }

    /** Replaces the rows, updating only those that changed. */
    fun updateList(messages: List<Message?>) {
        val old = items
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = messages.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                val a = old[oldPosition]
                val b = messages[newPosition]
                return if (a == null || b == null) a == b else a.chatId == b.chatId && a.id == b.id
            }
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition] == messages[newPosition]
        })
        items = messages
        diff.dispatchUpdatesTo(this)
        onMessagesBound?.invoke(true)
    }

    fun getItem(position: Int): Message? = items.getOrNull(position)

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val message = items[position] ?: return TYPE_LOADER
        return when {
            message.messageType == Message.Type.InfoMessage || message.infoMessage != null -> TYPE_INFO
            message.messageType == Message.Type.InlineForm -> TYPE_INLINE_FORM
            isVisitorMessage(message) -> TYPE_VISITOR
            else -> TYPE_OPERATOR
        }
    }

    private fun isVisitorMessage(message: Message): Boolean =
        message.sender != null && (message.sender == message.cuid || message.sender.startsWith("$") ||
            message.sender == LiveChatUtil.getAnnonID())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        if (viewType == TYPE_LOADER) {
            val frame = LinearLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                gravity = Gravity.CENTER
                addView(ProgressBar(context))
            }
            return object : RecyclerView.ViewHolder(frame) {}
        }
        if (viewType == TYPE_INLINE_FORM) {
            // The in-chat form's row: its text, and the button that opens the form (LogButtonViewHolder).
            val text = TextView(context)
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(text)
                addView(TextView(context).apply { id = R.id.siq_log_button })
            }
            return LogButtonViewHolder(row, null, listener).apply { setMessageTextView(text) }
        }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = AppPrefs.dpToPx(8)
            setPadding(padding, padding / 2, padding, padding / 2)
            gravity = when (viewType) {
                TYPE_VISITOR -> Gravity.END
                TYPE_INFO -> Gravity.CENTER_HORIZONTAL
                else -> Gravity.START
            }
        }
        return MessageRow(row, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = items[position] ?: return
        (holder as? MessageRow)?.bind(message)
        // The newest row is the last message: only there does the form's button show.
        (holder as? LogButtonViewHolder)?.bind(chat, message.copy(isLastMessage = position == 0))
        if (position == itemCount - 1) onMessagesBound?.invoke(true)
    }

    private inner class MessageRow(private val row: LinearLayout, private val viewType: Int) : RecyclerView.ViewHolder(row) {
        private val nameView = TextView(row.context).apply { setTypeface(typeface, Typeface.BOLD) }
        private val textView = TextView(row.context).apply { maxWidth = if (recyclerViewWidth > 0) recyclerViewWidth * 3 / 4 else Int.MAX_VALUE }
        private val timeView = TextView(row.context)
        private val imageView = ImageView(row.context).apply { adjustViewBounds = true }

        init {
            // At their own width, so that the row's gravity puts them on the sender's side.
            val wrap = { LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
            if (viewType == TYPE_OPERATOR) row.addView(nameView, wrap())
            row.addView(imageView, wrap())
            row.addView(textView, wrap())
            if (viewType != TYPE_INFO) row.addView(timeView, wrap())
        }

        fun bind(message: Message) {
            nameView.text = message.displayName ?: message.senderResult?.name
            val text = when {
                message.isTyping -> "…"
                message.attachment != null -> listOfNotNull(
                    message.attachment.fileName, message.attachment.size.takeIf { it > 0 }?.let { FileSizeFormatter.formatSize(it) },
                ).joinToString(" · ")
                else -> message.content
            }
            setMessageText(textView, text, message, viewType != TYPE_INFO)
            // A picture shows from the device's copy of it, or else from the chat server's download; tapping it opens the
            // image viewer.
            val isImage = message.messageType == Message.Type.Image
            imageView.visibility = if (isImage) View.VISIBLE else View.GONE
            if (isImage) ImageLoader.load(imageView, message.extras?.localFilePath ?: message.attachment?.url)
            imageView.setOnClickListener { listener?.onImageClick(imageView, message) }
            timeView.text = message.getFormattedClientTime()
            timeView.visibility = if (message.isTyping) View.GONE else View.VISIBLE
            row.setOnClickListener {
                when {
                    message.status == Message.Status.Failure -> listener?.onRetry(message)
                    message.messageType == Message.Type.Feedback -> listener?.onRatingIconClick(message)
                    message.attachment != null -> listener?.onAttachmentRequest(message)
                }
            }
            row.setOnLongClickListener {
                (listener as? MessageActionListener)?.onMessageLongClick(message)
                listener is MessageActionListener
            }
        }
    }

    companion object {
        private const val TYPE_LOADER = 0
        private const val TYPE_INFO = 1
        private const val TYPE_VISITOR = 2
        private const val TYPE_OPERATOR = 3
        private const val TYPE_INLINE_FORM = 4

        /** The chat list's width in pixels, which limits the width of the bubbles. */
        @JvmStatic
        var recyclerViewWidth: Int = 0
            private set

        @JvmStatic
        fun setRecyclerViewWidth(width: Int) {
            recyclerViewWidth = width
        }

        /** Shows [content] in [textView]: with the chat's markup applied when [format], and with tappable links. */
        @JvmStatic
        fun setMessageText(textView: TextView?, content: CharSequence?, message: Message?, format: Boolean) {
            textView ?: return
            textView.text = if (format) TextFormatter.getInstance().formatAsSpannable(content) else content ?: ""
            if (Linkify.addLinks(textView, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)) {
                textView.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        /** As [setMessageText]; a message grouped with the next one ([isGrouped]) gets less space below it. */
        @JvmStatic
        fun setMessageContent(textView: TextView?, content: CharSequence?, message: Message?, format: Boolean, isGrouped: Boolean) {
            setMessageText(textView, content, message, format)
            textView?.let { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, if (isGrouped) 0 else AppPrefs.dpToPx(4)) }
        }

        @JvmStatic
        fun bindMessageText(textView: TextView?, content: CharSequence?, message: Message?, format: Boolean, isGrouped: Boolean) =
            setMessageContent(textView, content, message, format, isGrouped)

        @JvmStatic
        fun setCardMessageText(textView: TextView?, content: CharSequence?, message: Message?, format: Boolean, isGrouped: Boolean) =
            setMessageContent(textView, content, message, format, isGrouped)

        /** As [setMessageText], hiding [textView] when there is nothing to show and [hideWhenEmpty] is set. */
        @JvmStatic
        fun setFormattedText(textView: TextView?, content: CharSequence?, message: Message?, format: Boolean, singleLine: Boolean, hideWhenEmpty: Boolean) {
            textView ?: return
            setMessageText(textView, content, message, format)
            textView.isSingleLine = singleLine
            textView.visibility = if (hideWhenEmpty && content.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }
}
