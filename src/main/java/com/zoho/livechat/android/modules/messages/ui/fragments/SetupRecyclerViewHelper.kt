package com.zoho.livechat.android.modules.messages.ui.fragments

internal fun ChatFragment.setupRecyclerViewHelper() {
    // Hands the messages RecyclerView from chatViewHolder to messageItemTouchHelper.
    messageItemTouchHelper.attachToRecyclerView(chatViewHolder.messagesRecycler)
}
