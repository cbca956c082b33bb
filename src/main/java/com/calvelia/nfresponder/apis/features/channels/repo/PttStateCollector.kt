/*
 * Passes each group update from the collected flow to the repository's group handler, waiting for
 * it to return before the next.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import group.events.GroupUpdatedEvent
import kotlinx.coroutines.flow.FlowCollector

private class PttStateCollector(
  private val repo: ChannelsRepoImpl,
) : FlowCollector<GroupUpdatedEvent> {
  override suspend fun emit(value: GroupUpdatedEvent) {
    repo.handleGroupUpdated(value)
  }
}
