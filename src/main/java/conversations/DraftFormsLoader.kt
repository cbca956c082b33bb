package conversations

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository

/** Moves a draft typed in a form into the chat. */
class DraftFormsLoader(private val conversationsRepository: ConversationsRepository) {
    suspend fun load(chatId: String?) = conversationsRepository.loadDraftFromForms(chatId)

}
