package com.zoho.livechat.android.modules.messages.ui.helpers

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter

/**
 * Swiping a message row sideways (in [swipeDirs]) hands its message to [onSwiped], to reply to it. The row only
 * follows the finger up to a quarter of its width and springs back; it is never removed.
 */
class MessagesRecyclerItemTouchHelper(
    dragDirs: Int,
    swipeDirs: Int,
    private val onSwiped: (Message?) -> Unit,
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val message = (recyclerView.adapter as? MessagesAdapter)?.getItem(viewHolder.bindingAdapterPosition)
        // Loading rows and messages still being typed cannot be replied to.
        return if (message == null || message.isTyping) 0 else super.getSwipeDirs(recyclerView, viewHolder)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val adapter = viewHolder.bindingAdapter as? MessagesAdapter
        val position = viewHolder.bindingAdapterPosition
        onSwiped(adapter?.getItem(position))
        // The row is put back in place.
        adapter?.notifyItemChanged(position)
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = 0.25f

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val limit = viewHolder.itemView.width / 4f
        super.onChildDraw(c, recyclerView, viewHolder, dX.coerceIn(-limit, limit), dY, actionState, isCurrentlyActive)
    }
}
