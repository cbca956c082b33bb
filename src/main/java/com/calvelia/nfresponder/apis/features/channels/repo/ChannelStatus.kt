/*
 * Bundles a channel state with an optional code, reason and login state; the defaults describe a
 * successful login.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import com.pelberen.sdk.models.LoginState

data class ChannelStatus(
  val channelState: ChannelState = ChannelState.LoginSuccess,
  val code: Int? = -1,
  val reason: String? = null,
  val loginState: LoginState? = LoginState.None,
)
