/*
 * Supplies a new LatestTimeMessageUpdater backed by ConversationsHelper's conversationsRepository
 * whenever this function object is invoked.
 */
package com.zoho.livechat.android.modules.conversations.ui

import conversations.LatestTimeMessageUpdater

internal object LatestTimeMessageUpdaterProvider : () -> LatestTimeMessageUpdater {
    override fun invoke(): LatestTimeMessageUpdater =
        LatestTimeMessageUpdater(ConversationsHelper.conversationsRepository)
}
