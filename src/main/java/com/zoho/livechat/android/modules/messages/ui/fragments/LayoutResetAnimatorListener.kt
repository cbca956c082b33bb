/*
 * When a message row's animation ends, this listener sets the row back to wrap-content height,
 * runs the message's action, and refreshes the messages for the first row; start, cancel and
 * repeat are ignored.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.animation.Animator
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import app.chat.view.ChatViewHolder

class LayoutResetAnimatorListener(
    private val layout: ConstraintLayout,
    private val position: Int,
    private val fragment: ChatFragment,
    private val message: Message,
    private val holder: ChatViewHolder
) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {

    }

    override fun onAnimationEnd(animator: Animator) {
        layout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layout.requestLayout()
        ChatFragment.handleMessageAction(message, holder)
        // Only position 0 triggers a full message refresh; other rows just lay out again.
        if (position == 0) {
            fragment.refreshMessages()
        }
    }

    override fun onAnimationCancel(animator: Animator) {

    }

    override fun onAnimationRepeat(animator: Animator) {

    }

}
