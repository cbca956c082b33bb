package com.zoho.livechat.android.listeners

/** The outcome of removing the registered visitor. */
interface UnRegisterListener {
    fun onSuccess()
    fun onFailure(code: Int, message: String?)
}
