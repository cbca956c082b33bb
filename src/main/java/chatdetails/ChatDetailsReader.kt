package chatdetails

import com.zoho.livechat.android.modules.commonpreferences.data.repositories.CommonPreferencesRepository

/** Reads which chat the visitor had open last, and when. */
class ChatDetailsReader(private val repository: CommonPreferencesRepository) {
    fun getLastChatId(): String? = repository.getString(ChatDetailsSaver.KEY_CHAT_ID)

    fun getLastOpenedTime(): Long = repository.getLong(ChatDetailsSaver.KEY_OPENED_TIME)
}
