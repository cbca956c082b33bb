/*
 * Invokes the given action at once in the caller's coroutine; nothing suspends.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

internal suspend fun runCompletion(action: () -> Unit) {
    action()
}
