package com.zoho.livechat.android.modules.common.ui.entities

import result.OperationResult

/** An error shown to the visitor: its code and the text to show. */
open class SalesIQError(val code: Int, val errorMessage: String?) {

    /** The part of the SDK an error comes from. */
    enum class Module { Messages, Conversations, Common }

    companion object {
        /** [error] as shown for [module]; an error without a code gets -1. */
        @JvmStatic
        fun fromError(error: OperationResult.Error?, module: Module): SalesIQError {
            val code = error?.code ?: -1
            return when (code) {
                IgnoredMessageError.code -> IgnoredMessageError
                IgnoredConversationError.code -> IgnoredConversationError
                IgnoredSyncError.code -> IgnoredSyncError
                else -> SalesIQError(code, error?.message ?: DefaultMessageError.errorMessage)
            }
        }
    }
}

/** Shown when an error has no text of its own. */
object DefaultMessageError : SalesIQError(-1, "Something went wrong. Please try again.")

/** Errors of these codes are not shown: the operation was dropped on purpose. */
object IgnoredMessageError : SalesIQError(1001, null)
object IgnoredConversationError : SalesIQError(1002, null)
object IgnoredSyncError : SalesIQError(1003, null)
