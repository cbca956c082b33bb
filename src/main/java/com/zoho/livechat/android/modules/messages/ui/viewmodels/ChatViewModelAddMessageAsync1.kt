package com.zoho.livechat.android.modules.messages.ui.viewmodels

/**
 * No-op callback; invoking it does nothing and returns Unit.
 */
internal object ChatViewModelAddMessageAsync1 : () -> Unit {
    override operator fun invoke() = Unit
}
