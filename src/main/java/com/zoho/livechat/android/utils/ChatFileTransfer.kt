package com.zoho.livechat.android.utils

/** The file transfers of the chat in progress. */
object ChatFileTransfer {
    /** Cancels and forgets every upload in progress. */
    @JvmStatic
    fun clearTransfers() {
        UploadUtil.uploadJobs.values.forEach { it.cancel() }
        UploadUtil.uploadJobs.clear()
    }
}
