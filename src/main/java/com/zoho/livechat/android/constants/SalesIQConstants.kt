package com.zoho.livechat.android.constants

/** Codes the chat's server answers with. */
object SalesIQConstants {
    object Error {
        enum class Codes(val code: Int) {
            INVALID_CONVERSATION_ID(1001),
            NO_ONLINE_USER_IN_DEPARTMENT(1008),
            CHAT_TRANSFER_ALREADY_IN_PROGRESS(1040),
        }
    }
}
