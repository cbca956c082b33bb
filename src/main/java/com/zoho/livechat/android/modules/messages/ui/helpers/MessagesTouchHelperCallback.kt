package com.zoho.livechat.android.modules.messages.ui.helpers

import androidx.recyclerview.widget.ItemTouchHelper

/** Attaches the swipe-to-reply behaviour of [callback] to the chat's list (attachToRecyclerView). */
class MessagesTouchHelperCallback(callback: MessagesRecyclerItemTouchHelper) : ItemTouchHelper(callback)
