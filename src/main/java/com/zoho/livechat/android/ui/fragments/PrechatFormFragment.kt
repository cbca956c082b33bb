package com.zoho.livechat.android.ui.fragments

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.ChatConstants
import com.zoho.livechat.android.utils.DepartmentUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import listeners.ChatEventListener
import prefs.AppPrefs

/**
 * The form asked before a chat (of the chat "chid" in the arguments): one field per field of the app's pre-chat
 * form, whose name, e-mail and phone answers become the visitor's details. Submitting closes the form and tells the
 * chat screen that the chat goes on.
 */
class PrechatFormFragment : Fragment() {

    private val inputs = mutableMapOf<String, EditText>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = AppPrefs.dpToPx(16)
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(android.graphics.Color.WHITE)
            isClickable = true
        }
        val fields = ChatConstants.getPreChatForm()?.fields.orEmpty()
        for (field in fields) {
            val id = field["id"]?.toString() ?: continue
            val input = EditText(context).apply {
                hint = field["label"]?.toString() ?: id
                inputType = when (field["type"]) {
                    "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    "phone" -> InputType.TYPE_CLASS_PHONE
                    else -> InputType.TYPE_CLASS_TEXT
                }
            }
            inputs[id] = input
            layout.addView(input)
        }
        layout.addView(Button(context).apply {
            setText(android.R.string.ok)
            setOnClickListener { submit() }
        })
        return layout
    }

    private fun submit() {
        for ((id, input) in inputs) {
            val text = input.text.toString().trim()
            if (text.isEmpty()) continue
            when (id) {
                "visitor_name", "name" -> MobilistenUtil.SharedPreferences.getDataSource().setValue(PreferenceKey.VisitorName, text)
                "visitor_email", "email" -> ZohoLiveChat.Visitor.setEmail(text)
                "visitor_phone", "phone" -> ZohoLiveChat.Visitor.setContactNumber(text)
            }
        }
        ChatConstants.setPreChatFlag(false)
        // The form is done: the chat takes the department that takes chats (when there is one only), and the chat
        // screen goes on with it.
        val chatId = arguments?.getString("chid") ?: return
        val manager = parentFragmentManager
        LiveChatUtil.syncFormConfiguration {
            LiveChatUtil.getChat(chatId)?.takeIf { it.deptid == null }?.let { chat ->
                DepartmentUtils.getDepartments(true, null, chat.convID).singleOrNull()?.let {
                    chat.deptid = it.id
                    chat.departmentName = it.name
                    CursorUtility.syncConversation(chat)
                }
            }
            manager.popBackStack()
            manager.fragments.filterIsInstance<ChatEventListener>().forEach { it.handleChatUpdate(chatId) }
        }
    }
}
