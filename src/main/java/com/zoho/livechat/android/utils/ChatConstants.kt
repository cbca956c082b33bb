package com.zoho.livechat.android.utils

import android.net.Uri
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * The state of the chat screen that outlives one screen: the pre-chat form the app configured, whether a chat
 * request or a hand-off is pending, and where the camera writes the picture being taken.
 */
object ChatConstants {

    /** A pre-chat form: its name (the attender name shown for it), its fields, and the department it asks for. */
    data class PreChatForm(@get:JvmName("nameValue") val name: String?, val fields: List<Map<String, Any?>>, val title: String? = null, val departmentName: String? = null) {
        fun getName(): String? = name
    }

    /** The message that opens a pre-chat form, and the name it is shown under. */
    data class PreChatMessage(val text: String?, val labelResId: Int?, val meta: Message.Meta?, val senderName: String? = null)

    @Volatile private var preChatForm: PreChatForm? = null
    @Volatile private var brandingPreChatForm: PreChatForm? = null
    @Volatile private var customPreChatForm: PreChatForm? = null
    @Volatile private var preChatMessage: PreChatMessage? = null
    @Volatile private var currentFormMessage: Message? = null
    @Volatile private var departmentConfig: List<Map<String, Any?>>? = null
    @Volatile private var suggestions: List<Map<String, Any?>>? = null
    @Volatile private var preChatFlag = false
    @Volatile private var preChatFormEnabled = false
    @Volatile private var handOff = false
    @Volatile private var conversationPending = false
    @Volatile private var chatRequestPending = false
    @Volatile private var inputAlwaysEnabled = false
    @Volatile private var syncAppDetails = true

    /** Where the camera writes the picture being taken. */
    @JvmStatic
    var imageCaptureUri: Uri = Uri.EMPTY

    /** The file that the visitor picked last. */
    @JvmStatic
    var mediaUri: Uri? = null

    @JvmStatic fun getPreChatForm(): PreChatForm? = preChatForm
    @JvmStatic fun getBrandingPreChatForm(): PreChatForm? = brandingPreChatForm
    @JvmStatic fun getCustomPreChatForm(): PreChatForm? = customPreChatForm
    @JvmStatic fun getPreChatFormConfig(): PreChatForm? = brandingPreChatForm ?: customPreChatForm
    @JvmStatic fun getPreChatMessage(): PreChatMessage? = preChatMessage
    @JvmStatic fun getCurrentFormMessage(): Message? = currentFormMessage
    @JvmStatic fun getDepartmentConfig(): List<Map<String, Any?>>? = departmentConfig
    @JvmStatic fun getSuggestions(): List<Map<String, Any?>>? = suggestions
    @JvmStatic fun departmentSuggestions(): List<Map<String, Any?>>? = suggestions?.filter { it["type"] == "department" }

    /** Takes the pre-chat configuration as the server sent it. */
    @JvmStatic
    fun setPreChatConfiguration(
        form: PreChatForm?, branding: PreChatForm?, custom: PreChatForm?, message: PreChatMessage?,
        departments: List<Map<String, Any?>>?, suggestionList: List<Map<String, Any?>>?,
    ) {
        preChatForm = form
        brandingPreChatForm = branding
        customPreChatForm = custom
        preChatMessage = message
        departmentConfig = departments
        suggestions = suggestionList
        preChatFormEnabled = form != null || branding != null || custom != null
    }

    @JvmStatic fun setCurrentFormMessage(message: Message?) { currentFormMessage = message }

    @JvmStatic fun isPreChatEnabled(): Boolean = preChatFlag
    @JvmStatic fun setPreChatFlag(value: Boolean) { preChatFlag = value }
    @JvmStatic fun isPreChatFormEnabled(): Boolean = preChatFormEnabled
    @JvmStatic fun isHandOff(): Boolean = handOff
    @JvmStatic fun setHandOff(value: Boolean) { handOff = value }
    @JvmStatic fun setConversationPending(value: Boolean) { conversationPending = value }
    @JvmStatic fun isConversationPending(): Boolean = conversationPending
    @JvmStatic fun isChatRequestPending(): Boolean = chatRequestPending
    @JvmStatic fun setChatRequestPending(value: Boolean) { chatRequestPending = value }
    @JvmStatic fun isInputAlwaysEnabled(): Boolean = inputAlwaysEnabled
    @JvmStatic fun shouldSyncAppDetails(): Boolean = syncAppDetails

    /** Forgets the form in progress and the pending flags, as when a new chat screen opens. */
    @JvmStatic
    fun refresh() {
        currentFormMessage = null
        preChatFlag = false
        handOff = false
        conversationPending = false
        chatRequestPending = false
    }
}
