/*
 * Shows a long toast, using the repository's context, that reports a failed channel mute change;
 * it must run on a thread with a Looper.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import android.widget.Toast

private class ShowMuteFailureToast(
  private val repo: ChannelsRepoImpl,
) {
  operator fun invoke() {
    Toast.makeText(
      repo.context,
      "Failed to change channel mute state",
      Toast.LENGTH_LONG,
    ).show()
  }
}
