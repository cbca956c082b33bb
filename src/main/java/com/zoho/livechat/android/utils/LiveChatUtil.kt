package com.zoho.livechat.android.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.VisitorChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The live chat module's shared helpers: the visitor's identity and session flags (kept in the module's
 * preferences), chat look-ups, keyboard and link handling, and the texts of the chat's consent and feedback prompts.
 */
object LiveChatUtil {

    private const val TAG = "LiveChat"
    private const val PREFS = "siq_session"
    const val TEMP_CHAT_ID = "temp_chid"

    /** Told of chat events such as "CHATVIEW_CLOSE" or "CHAT_MISSED". */
    fun interface ChatEventListener {
        fun onChatEvent(event: String, chat: VisitorChat?)
    }

    private val chatListeners = CopyOnWriteArrayList<ChatEventListener>()

    @JvmStatic
    fun addChatListener(listener: ChatEventListener) { chatListeners.addIfAbsent(listener) }

    @JvmStatic
    fun removeChatListener(listener: ChatEventListener) { chatListeners.remove(listener) }

    @JvmStatic
    val preferences: SharedPreferences?
        get() = MobilistenInitProvider.application?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun bool(key: String, default: Boolean): Boolean = preferences?.getBoolean(key, default) ?: default
    private fun str(key: String): String? = preferences?.getString(key, null)
    private fun int(key: String, default: Int): Int = preferences?.getInt(key, default) ?: default
    private fun put(key: String, value: Any?) {
        val editor = preferences?.edit() ?: return
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    // ---- logging and plain conversions

    @JvmStatic
    fun log(message: String?) { Log.d(TAG, message ?: "null") }

    @JvmStatic
    fun log(throwable: Throwable?) { Log.e(TAG, throwable?.message ?: "error", throwable) }

    @JvmStatic
    fun getString(value: Any?): String = value?.toString() ?: ""

    @JvmStatic
    fun getLong(value: Any?): Long = when (value) {
        null -> 0L
        is Number -> value.toLong()
        else -> value.toString().trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L
    }

    @JvmStatic
    fun getInteger(value: Any?): Int = when (value) {
        null -> 0
        is Number -> value.toInt()
        else -> value.toString().trim().toDoubleOrNull()?.toInt() ?: 0
    }

    /** Seconds left from now until [startTime] + [duration] seconds; zero or less once that has passed. */
    @JvmStatic
    fun getTimeRemaining(startTime: Long, duration: Int): Long =
        ((startTime + duration * 1000L) - System.currentTimeMillis()) / 1000L

    @JvmStatic
    fun unescapeHtml(text: String?): String {
        if (text == null) return ""
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()
    }

    // ---- the visitor and the session

    /** The visitor's anonymous id, made once and then kept. */
    @JvmStatic
    @Synchronized
    fun getAnnonID(): String = str("annonid") ?: UUID.randomUUID().toString().also { put("annonid", it) }

    @JvmStatic
    fun getAVUID(): String? = str("avuid")

    @JvmStatic
    fun getSID(): String? = str("sid")

    @JvmStatic
    fun getWMSID(): String? = str("wmsid")

    @JvmStatic
    fun getAppID(): String? = str("appid")

    @JvmStatic
    fun getScreenName(): String? = str("screenname")

    @JvmStatic
    fun getLanguage(): String = str("language") ?: Locale.getDefault().language

    /** The visitor's name, or "Visitor" plus the tail of the anonymous id while none was given. */
    @JvmStatic
    fun getVisitorName(): String = str("visitor_name")?.takeIf { it.isNotBlank() }
        ?: "Visitor " + getAnnonID().filter { it.isDigit() }.takeLast(4)

    @JvmStatic
    fun showVisitorName(): Boolean = bool("show_visitor_name", true)

    @JvmStatic
    fun setCurrentChatID(chatId: String?) = put("current_chat_id", chatId)

    @JvmStatic
    fun setCurrentChatPKID(pkid: Long?) = put("current_chat_pkid", pkid)

    @JvmStatic
    fun removeActiveChatPKID() = put("current_chat_pkid", null)

    @JvmStatic
    fun isFormContextStarted(): Boolean = bool("form_context_started", false)

    @JvmStatic
    fun setFormContextStarted() = put("form_context_started", true)

    @JvmStatic
    fun setFormContextCompleted() {
        put("form_context_started", false)
        put("proactive_form_context_started", false)
    }

    @JvmStatic
    fun isProActiveFormContextStarted(): Boolean = bool("proactive_form_context_started", false)

    @JvmStatic
    fun setProActiveFormContextStarted() = put("proactive_form_context_started", true)

    // ---- the app's live chat settings, as the server last sent them

    @JvmStatic fun isFormEnabled(): Boolean = bool("form_enabled", false)
    @JvmStatic fun isConversationEnabled(): Boolean = bool("conversation_enabled", true)
    @JvmStatic fun isConversationAllowedFromSalesIQ(): Boolean = bool("conversation_allowed", true)
    @JvmStatic fun isArticlesEnabled(): Boolean = bool("articles_enabled", false)
    @JvmStatic fun isReopenEnabled(): Boolean = bool("reopen_enabled", false)
    @JvmStatic fun isFileSharingEnabled(): Boolean = bool("file_sharing_enabled", true)
    @JvmStatic fun isVoiceMessageEnabled(): Boolean = bool("voice_message_enabled", true)
    @JvmStatic fun isMultipleChatRestricted(): Boolean = bool("multiple_chat_restricted", false)
    @JvmStatic fun getEmbedStatus(): Boolean = bool("embed_online", true)
    @JvmStatic fun canShowAdvertiseBadge(): Boolean = bool("advertise_badge", false)
    @JvmStatic fun canShowOperatorImageInChat(): Boolean = bool("operator_image_in_chat", true)
    @JvmStatic fun creditCardMaskEnabled(): Boolean = bool("credit_card_mask", false)

    /** Seconds a visitor waits for an operator before the chat is missed; zero when there is no limit. */
    @JvmStatic fun getChatWaitingTime(): Int = int("chat_waiting_time", 0)

    /** 0 no consent asked, 1 asked once, 2 asked for every chat. */
    @JvmStatic fun getChatConsentConfig(): Int = int("chat_consent_config", 0)
    @JvmStatic fun requireChatGDPRConsent(): Boolean = getChatConsentConfig() != 0 && !bool("chat_consent_given", false)
    @JvmStatic fun getChatConsentContent(): String = str("chat_consent_content") ?: ""
    @JvmStatic fun getChatConsentPolicyUrl(): String? = str("chat_consent_policy_url")
    @JvmStatic fun getChatConsentPositiveButtonContent(): String? = str("chat_consent_positive")
    @JvmStatic fun getChatConsentNegativeButttonContent(): String? = str("chat_consent_negative")
    @JvmStatic fun getGoogleTranslateConsentConfig(): Int = int("translate_consent_config", 0)
    @JvmStatic fun getGoogleTranslateConsentPolicyUrl(): String? = str("translate_consent_policy_url")

    /** A restriction applies when only one open chat is allowed and one is already open. */
    @JvmStatic
    fun checkMultipleChatRestriction(): Boolean =
        isMultipleChatRestricted() && CursorUtility.getChats().any { it.status == 2 || it.status == 5 || it.status == 6 }

    @JvmStatic
    fun getOfflineMessage(context: Context): String = str("offline_message")
        ?: context.getString(android.R.string.unknownName)

    @JvmStatic
    fun getFeedbackResponse(chat: SalesIQChat?, context: Context?): String? = str("feedback_response")

    @JvmStatic
    fun getThankingResponse(chat: SalesIQChat?, context: Context?): String? = str("thanking_response")

    @JvmStatic
    fun getRatingResponse(context: Context?, rating: Int): String? = str("rating_response_$rating")

    /** Takes the departments that take chats from the chat's server, then runs [onSynced] on the main thread. */
    @JvmStatic
    fun syncFormConfiguration(onSynced: () -> Unit) {
        com.zoho.livechat.android.coroutines.MobilistenCoroutine.getAppScope().launch {
            ConversationsRepository().getDepartments().data?.let { DepartmentUtils.setDepartments(it) }
            withContext(Dispatchers.Main) { onSynced() }
        }
    }

    // ---- chats

    @JvmStatic
    fun getChat(chatId: String?): SalesIQChat? = CursorUtility.getChat(chatId)

    @JvmStatic
    fun getChatFromConvID(conversationId: String?): SalesIQChat? = CursorUtility.getChatFromConvID(conversationId)

    @JvmStatic
    fun getChatWithAnyId(id: String?): SalesIQChat? = getChat(id) ?: getChatFromConvID(id)

    @JvmStatic
    fun getVisitorChatObject(chat: SalesIQChat?): VisitorChat? = chat?.let {
        VisitorChat(
            it.chid, it.convID, it.visitorid, it.question, it.departmentName, it.attenderName, it.attenderEmail,
            it.attenderid, it.status, it.unreadCount, it.queuePosition, it.lastmsgtime,
        )
    }

    @JvmStatic
    fun triggerChatListener(event: String, chat: SalesIQChat?) {
        val visitorChat = getVisitorChatObject(chat)
        chatListeners.forEach { it.onChatEvent(event, visitorChat) }
    }

    /** A form with one field, the department selection, asks nothing but the department. */
    @JvmStatic
    fun hasOnlyDepartmentsSuggestions(form: Any?): Boolean {
        val fields = fieldsOf(form) ?: return false
        return fields.size == 1 && fields.first().let { it is Map<*, *> && it["type"] == "department" }
    }

    @JvmStatic
    fun hasOnlySingleDepartment(conversationId: String?, departments: Any?): Boolean =
        hasOnlySingleDepartment(departments, false, conversationId)

    @JvmStatic
    fun hasOnlySingleDepartment(departments: Any?, inProactiveEngagement: Boolean, conversationId: String?): Boolean {
        val fields = fieldsOf(departments) ?: return false
        val options = fields.flatMap { field ->
            if (field is Map<*, *> && field["type"] == "department") (field["options"] as? Collection<*>).orEmpty()
            else if (field is Map<*, *> && field["type"] != null) emptyList() else listOf(field)
        }
        return options.size == 1
    }

    private fun fieldsOf(form: Any?): Collection<*>? = when (form) {
        is ChatConstants.PreChatForm -> form.fields
        is Collection<*> -> form
        is Map<*, *> -> (form["fields"] as? Collection<*>) ?: form.values
        is Array<*> -> form.toList()
        else -> null
    }

    // ---- text and credit card masking

    private val cardNumber = Regex("\\b(?:\\d[ -]?){13,19}\\b")

    @JvmStatic
    fun hasCreditCardNumberOccurence(text: String?): Boolean = text != null && cardNumber.containsMatchIn(text)

    /** Replaces every digit of a card number but the last four with 'X'. */
    @JvmStatic
    fun getMaskedMessage(text: String): String = cardNumber.replace(text) { match ->
        val digits = match.value.count { it.isDigit() }
        var seen = 0
        match.value.map { c -> if (c.isDigit()) { seen++; if (seen <= digits - 4) 'X' else c } else c }.joinToString("")
    }

    @JvmStatic
    fun copyText(text: String?) {
        val context = MobilistenInitProvider.appContext ?: return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text ?: ""))
    }

    // ---- views, keyboard and links

    @JvmStatic
    fun hideKeyboard(view: View?) {
        view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showKeyboard(view: View?) {
        view ?: return
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun changeDrawableColor(context: Context?, drawableRes: Int, color: Int): Drawable? {
        val drawable = context?.let { ContextCompat.getDrawable(it, drawableRes) }?.mutate() ?: return null
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        return drawable
    }

    @JvmStatic
    fun applySelectableItemBackground(view: View?) {
        view ?: return
        val value = TypedValue()
        view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        if (value.resourceId != 0) view.foreground = ContextCompat.getDrawable(view.context, value.resourceId)
    }

    @JvmStatic
    fun isActivityLive(activity: Activity?): Boolean = activity != null && !activity.isFinishing && !activity.isDestroyed

    @JvmStatic
    fun openUrl(url: String?) {
        val context = MobilistenInitProvider.appContext ?: return
        handleUri(context, url)
    }

    /** Opens [link] with the app that handles it; a link without a scheme is taken as https. */
    @JvmStatic
    fun handleUri(context: Context?, link: String?) {
        if (context == null || link.isNullOrBlank()) return
        val uri = Uri.parse(if (link.contains("://") || link.startsWith("mailto:") || link.startsWith("tel:")) link else "https://$link")
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            log(e)
        }
    }

    /** Asks the visitor to rate the chat, from 1 to 5; the choice is kept as the chat's rating. */
    @JvmStatic
    fun showFeedbackDialog(context: Context?, chat: SalesIQChat?, selectedRating: Int = 0) {
        context ?: return
        val ratings = arrayOf("1", "2", "3", "4", "5")
        AlertDialog.Builder(context)
            .setSingleChoiceItems(ratings, selectedRating - 1) { dialog, which ->
                chat?.chid?.let { put("rating_$it", which + 1) }
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
