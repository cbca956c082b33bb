/*
 * Finishes a send attempt: it reports the outcome, shows the error text as a toast on failure, and
 * on success clears the draft, syncs the conversation, empties the input box and sends the text.
 * The Ref holders are shared with the caller, so run reads sentFlag and errorText as the caller
 * left them and may replace messageText before sending. On the wrapper path, when only department
 * suggestions exist and a department is set, the typed text is added locally and the department
 * name is sent instead.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.utils.ChatConstants
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import extensions.FileUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendMessageTask(
    private val onResult: ((Boolean) -> Unit)?,
    private val sentFlag: Ref.BooleanRef,
    private val fragment: ChatFragment,
    private val useWrapper: Boolean,
    private val messageText: Ref.ObjectRef<String?>,
    private val errorText: Ref.ObjectRef<String?>
) {

    suspend fun run() {
        // Called before the flag check, so the callback fires on failure as well as success.
        onResult?.invoke(sentFlag.element)
        if (!sentFlag.element) {
            errorText.element?.let { MobilistenUtil.showToast(it) }
            return
        }
        fragment.chat?.draft = ""
        var dataUpdateNeeded = true
        var localId: Long? = null
        if (useWrapper) {
            if (LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatConstants.departmentSuggestions())
                && FileUtils.isValid(fragment.chat?.departmentName)
                && fragment.chat?.departmentName?.isNotEmpty() == true
            ) {
                val message = ChatFragment.buildMessage(fragment, fragment.chat, messageText.element)
                if (message != null) {
                    // A non-numeric message id becomes -1 rather than null.
                    localId = message.id.toLongOrNull() ?: -1L
                    fragment.chatViewModel.addMessageAsync(message, fragment.getFirstVisiblePosition() == 0)
                }
                messageText.element = fragment.chat?.departmentName
                // Only this department path sends false to sendMessageFromWrapper.
                dataUpdateNeeded = false
            }
        }
        // withContext suspends until the sync ends, so the input is cleared and the message sent
        // only afterwards.
        withContext(Dispatchers.IO) {
            SyncConversationTask(fragment).run()
        }
        fragment.chatViewHolder.messageInput.setText("")
        messageText.element?.let {
            if (useWrapper) {
                ChatFragment.sendMessageFromWrapper(fragment, it, dataUpdateNeeded, localId)
            } else {
                ChatFragment.sendMessage(fragment, it)
            }
        }
    }
}
