package com.zoho.livechat.android.modules.uts.data

import app.bot.repository.UtsRepository
import com.zoho.livechat.android.modules.uts.data.remote.UTSRemoteDataSource
import com.zoho.livechat.android.utils.LiveChatUtil
import result.OperationResult

/** Starts the bots of the visitor tracking through the chat's server. */
class UTSRepository : UtsRepository {

    private val remoteDataSource by lazy { UTSRemoteDataSource() }

    /** Asks the server to start [botId] for the chat [acknowledgementKey]; the acknowledgement it answers with. */
    override suspend fun fetchAcknowledgement(
        botId: String,
        acknowledgementKey: String,
        addConversationOnlyIfOneDepartmentPresent: Boolean,
    ): OperationResult<String> {
        val screenName = LiveChatUtil.getScreenName()
            ?: return OperationResult.failure(OperationResult.Error(-1, "No screen name"))
        val response = remoteDataSource.initiateTrigger(screenName, LiveChatUtil.getAnnonID())
        return if (response.isSuccess) {
            OperationResult.success(response.data?.toString() ?: acknowledgementKey)
        } else {
            val error = response.errors?.error
            OperationResult.failure(OperationResult.Error(error?.code ?: response.code ?: -1, error?.message ?: response.exception?.message))
        }
    }
}
