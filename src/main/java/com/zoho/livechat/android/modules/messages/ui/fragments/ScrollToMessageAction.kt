/*
 * No-argument callback that scrolls the chat fragment to a stored list position.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

class ScrollToMessageAction(private val position: Int, private val fragment: ChatFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.scrollToPositionInternal(position)
    }
}
