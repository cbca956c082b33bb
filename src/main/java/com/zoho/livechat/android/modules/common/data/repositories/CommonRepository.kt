package com.zoho.livechat.android.modules.common.data.repositories

import android.app.Application
import com.zoho.livechat.android.utils.LogUtil
import debuginfo.DebugInfoData
import debuginfo.DebugInfoProcessor
import result.OperationResult

/** Collects the live chat's debug information in its log, which the visitor can send when asked for logs. */
class CommonRepository : DebugInfoProcessor {

    override suspend fun processDebugInfo(debugInfoData: DebugInfoData?): OperationResult<Unit> {
        debugInfoData ?: return OperationResult.failure(OperationResult.Error(-1, "no debug info"))
        when (debugInfoData) {
            is DebugInfoData.Event -> LogUtil.log("event " + debugInfoData.details.entries.joinToString { "${it.key}=${it.value}" })
            else -> debugInfoData.log?.forEach { LogUtil.log("[${debugInfoData.chatId ?: debugInfoData.acknowledgementKey}] $it") }
        }
        return OperationResult.success(Unit)
    }

    companion object {
        private val instance by lazy { CommonRepository() }

        @JvmStatic
        fun getInstance(application: Application?): CommonRepository = instance
    }
}
