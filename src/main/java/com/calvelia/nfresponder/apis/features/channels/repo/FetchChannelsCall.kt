/*
 * Calls the repository's channels API and returns the raw Retrofit response, leaving status and
 * body checks to the caller.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import app.net.model.ChannelsResponse
import retrofit2.Response

private class FetchChannelsCall(
  private val repo: ChannelsRepoImpl,
) {
  suspend operator fun invoke(): Response<ChannelsResponse> =
    repo.channelsApi.getChannels()
}
