package com.zoho.livechat.android.utils

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

/** The file uploads in progress, by "chatId_messageId", so that one can be cancelled. */
object UploadUtil {

    @JvmField
    val uploadJobs = ConcurrentHashMap<String, Job>()

    /** Cancels and forgets the upload of [messageId] in [chatId]; false when none runs. */
    @JvmStatic
    fun cancelUpload(chatId: String?, messageId: String?): Boolean {
        val job = uploadJobs.remove("${chatId}_$messageId") ?: return false
        job.cancel()
        return true
    }
}
