package consent

import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Records the visitor's answer to the offer of translating the chat into [language]: whether they agreed, and
 * for which language, under the visitor's id.
 */
class TranslateConsentUpdater(
    private val visitorId: String?,
    private val language: String?,
    private val accepted: Boolean,
) {
    fun execute() {
        val editor = LiveChatUtil.preferences?.edit() ?: return
        val key = "translate_consent_" + (visitorId ?: "")
        editor.putBoolean(key, accepted)
        if (accepted) editor.putString(key + "_lang", language) else editor.remove(key + "_lang")
        editor.apply()
    }
}
