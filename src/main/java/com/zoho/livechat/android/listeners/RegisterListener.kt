package com.zoho.livechat.android.listeners

/** The outcome of registering the app's user as the chat's visitor. */
interface RegisterListener {
    fun onSuccess()
    fun onFailure(code: Int, message: String?)
}
