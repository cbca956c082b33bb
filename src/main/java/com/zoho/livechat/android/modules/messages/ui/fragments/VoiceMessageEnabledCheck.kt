/*
 * Exposes voice-message availability as a lambda that queries LiveChatUtil each time it is called.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.utils.LiveChatUtil

internal val ChatFragment.isVoiceMessageEnabledCheck:() -> Boolean get() = { LiveChatUtil.isVoiceMessageEnabled() }
