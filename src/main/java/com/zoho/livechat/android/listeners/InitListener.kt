package com.zoho.livechat.android.listeners

/** The outcome of starting the live chat SDK. */
interface InitListener {
    fun onInitSuccess()
    fun onInitError(errorCode: Int, errorMessage: String?)
}
