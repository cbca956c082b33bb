/*
 * Starts a bot trigger for a chat. It picks a bot and requests an acknowledgement through the view
 * model's initiateTrigger. It then reports the outcome through the view model's start-chat
 * callbacks and clears the chat's stored trigger. It returns the acknowledgement result, or a
 * BotUnavailable failure when no bot with an id is found.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.conversations.data.local.Bot
import com.zoho.livechat.android.modules.conversations.ui.ConversationsHelper
import com.zoho.salesiqembed.android.tracking.UTSUtil

import extensions.FileUtils

import conversations.entities.ChatError

import result.OperationResult

internal suspend fun initiateBotTrigger(
    model: ChatViewModel,
    customActionName: String,
    chatId: String,
    skipVisitorApiCall: Boolean
): OperationResult<String> {
    // A custom action bot is used when an action name is given, else the widget interaction bot
    val bot: Bot? = when {
        FileUtils.isValidString(customActionName) -> UTSUtil.getBot("custom_actions", customActionName)
        else -> UTSUtil.getBot("widget_interaction", null)
    }
    val result = bot?.id?.let { id ->
        model.initiateTrigger.fetchAcknowledgement(id, chatId, !skipVisitorApiCall).also {
            if (it.isSuccess()) {
                model.invokeStartChatCallback(chatId)
            } else {
                // The !! throws if a failed result carries no error; a failure also clears
                // acknowledgementKey.
                model.invokeStartChatCallbackFailure(chatId, it.getError()!!)
                model.acknowledgementKey = null
            }
        }
    } ?: OperationResult.failure(OperationResult.Error(ChatError.BotUnavailable.code, ChatError.BotUnavailable.getError()))
    // Reached for both results, and also when no bot was found.
    ConversationsHelper.clearTrigger(chatId)
    return result
}
