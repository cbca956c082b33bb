/*
 * Maps a chat-transfer error code to a localized message and shows it as a short toast.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.widget.Toast
import com.zoho.livechat.android.R
import com.zoho.livechat.android.constants.SalesIQConstants
import com.zoho.livechat.android.utils.MobilistenUtil

internal fun ChatFragment.showChatTransferError(msg_type: Int) {
    // Only the no-online-user and transfer-already-in-progress codes get their own text; any other
    // code falls back to the general failure string.
    val errorMessage =
        if (msg_type == SalesIQConstants.Error.Codes.NO_ONLINE_USER_IN_DEPARTMENT.code) {
            getString(R.string.mobilisten_error_chat_transfer_no_online_user_failure)
        } else if (msg_type == SalesIQConstants.Error.Codes.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code) {
            getString(R.string.mobilisten_error_chat_transfer_already_in_progress_failure)
        } else {
            getString(R.string.mobilisten_general_failure_error)
        }
    MobilistenUtil.showToast(errorMessage, Toast.LENGTH_SHORT)
}
