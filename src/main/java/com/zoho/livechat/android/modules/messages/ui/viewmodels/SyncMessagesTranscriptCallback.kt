/*
 * Reports a finished transcript sync to the optional callback, then merges the sync flags into the
 * view model's sync state.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import extensions.FileUtils

internal class SyncMessagesTranscriptCallback(
    private val callback: ((Boolean) -> Unit)?,
    private val messageSyncData: MessageSyncData?,
    private val model: ChatViewModel,
) {
    suspend operator fun invoke() {
        callback?.invoke(true)
        messageSyncData?.let {
            val current = model.messagesSyncDataMutableStateFlow.value
            // The two flags are passed to copy positionally, so they replace its first two
            // parameters.
            model.messagesSyncDataMutableStateFlow.value = current.copy(
                FileUtils.asBoolean(it.hasMoreDataAvailableAtBottom),
                FileUtils.asBoolean(it.isAllMessagesReceivedFromTop),
            )
        }
    }
}
