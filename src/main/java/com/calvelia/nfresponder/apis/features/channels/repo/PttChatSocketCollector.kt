/*
 * Passes each chat message from the collected flow to the repository's incoming-message handler;
 * collection waits for the handler to return.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import app.net.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

private class PttChatSocketCollector(
  private val repo: ChannelsRepoImpl,
) : FlowCollector<ChatMessage> {
  override suspend fun emit(value: ChatMessage) {
    repo.handleIncomingChatMessage(value)
  }
}
