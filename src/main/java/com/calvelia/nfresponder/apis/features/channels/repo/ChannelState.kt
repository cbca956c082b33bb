/*
 * Lists registration, login and channel-loading outcomes, each bound to a string resource id for
 * its user-facing message.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import androidx.annotation.StringRes
import com.calvelia.nfresponder.apis.R

enum class ChannelState(
  @StringRes private val messageResId: Int,
) {
  RegistrationError(R.string.pttRegistrationError),
  LoginError(R.string.pttLoginError),
  LoginSuccess(R.string.pttLoginSuccess),
  ChannelsError(R.string.pttChannelError),
}
