package com.zoho.livechat.android.modules.messages.ui.helpers

import android.os.Handler
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the chat screen's list in step with who answers: swiping a message to reply to it ([swipeToReply]) works
 * on the list given to [updateBottomView] (an operator's chat) and is taken off when none is given. Work is posted
 * on [handler] when there is one and the caller is on another thread, so that it runs on the main thread.
 */
class ChatHelper(private val swipeToReply: ItemTouchHelper, private val handler: Handler?) {

    fun updateBottomView(recyclerView: RecyclerView?) {
        val update = Runnable { swipeToReply.attachToRecyclerView(recyclerView) }
        if (handler == null || handler.looper.thread === Thread.currentThread()) update.run() else handler.post(update)
    }
}
