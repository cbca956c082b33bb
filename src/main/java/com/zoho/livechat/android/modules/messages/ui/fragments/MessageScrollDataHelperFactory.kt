/*
 * A singleton function object that builds a fresh MessageScrollDataHelper on every call, so
 * callers never share one.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

internal object MessageScrollDataHelperFactory : () -> ChatFragment.MessageScrollDataHelper {
    override fun invoke(): ChatFragment.MessageScrollDataHelper {
        return ChatFragment.MessageScrollDataHelper()
    }
}
