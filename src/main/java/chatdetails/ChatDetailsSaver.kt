package chatdetails

import com.zoho.livechat.android.modules.commonpreferences.data.repositories.CommonPreferencesRepository

/** Records which chat the visitor opened last, and when. */
class ChatDetailsSaver(private val repository: CommonPreferencesRepository) {
    fun save(chatId: String?) {
        repository.putString(KEY_CHAT_ID, chatId)
        repository.putLong(KEY_OPENED_TIME, System.currentTimeMillis())
    }

    fun clear() {
        repository.remove(KEY_CHAT_ID)
        repository.remove(KEY_OPENED_TIME)
    }

    companion object {
        internal const val KEY_CHAT_ID = "last_chat_id"
        internal const val KEY_OPENED_TIME = "last_chat_opened_time"
    }
}
