package com.zoho.livechat.android.modules.messages.ui.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import prefs.AppPrefs

/**
 * The sheet of actions on one message: reply, copy, edit and delete, as far as each is allowed. The chosen one is
 * handed to [onAction]; [anchorView] is the chat's content, which the sheet is shown over.
 */
class MessageActionsBottomSheet(
    private val anchorView: View?,
    private val onAction: (MessageOperationData) -> Unit,
) : BottomSheetDialogFragment() {

    constructor(onAction: (MessageOperationData) -> Unit) : this(null, onAction)

    /** Used by the fragment manager to re-create the sheet; no action is handed on from it. */
    constructor() : this(null, {})

    /** A chosen action and the message it is for. */
    data class MessageOperationData(val message: Message?, val action: MessageAction) {
        companion object {
            /** A reply, to a message still to be set. */
            @JvmStatic
            fun create(): MessageOperationData = MessageOperationData(null, MessageAction.Reply)
        }
    }

    private var chat: SalesIQChat? = null
    private var message: Message? = null
    private var isEditEnabled = false
    private var isDeleteEnabled = false
    private var isReplyEnabled = false

    fun setChat(chat: SalesIQChat?) {
        this.chat = chat
    }

    fun setMessage(message: Message?) {
        this.message = message
    }

    /** Shows the sheet with the actions that are enabled; one already showing is left as it is. */
    fun show(manager: FragmentManager, tag: String?, isEditEnabled: Boolean, isDeleteEnabled: Boolean, isReplyEnabled: Boolean) {
        if (isAdded) return
        this.isEditEnabled = isEditEnabled
        this.isDeleteEnabled = isDeleteEnabled
        this.isReplyEnabled = isReplyEnabled
        show(manager, tag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val isOwn = message?.sender != null && message?.sender == message?.cuid
        val actions = buildList {
            if (isReplyEnabled) add(MessageAction.Reply to "Reply")
            if (!message?.content.isNullOrEmpty()) add(MessageAction.Copy to "Copy")
            if (isEditEnabled && isOwn && message?.messageType == Message.Type.Text) add(MessageAction.Edit to "Edit")
            if (isDeleteEnabled && isOwn) add(MessageAction.Delete to "Delete")
        }
        val padding = AppPrefs.dpToPx(16)
        for ((action, label) in actions) {
            list.addView(TextView(context).apply {
                text = label
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    dismiss()
                    onAction(MessageOperationData(message, action))
                }
            })
        }
        return list
    }
}
