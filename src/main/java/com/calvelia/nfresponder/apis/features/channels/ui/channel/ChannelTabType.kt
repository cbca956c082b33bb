package com.calvelia.nfresponder.apis.features.channels.ui.channel

import com.calvelia.nfresponder.apis.R

/**
 * The tabs of the channels screen; the index is what travels in a list fragment's "tabType"
 * argument. Each tab names the icon and text its list shows while it is empty.
 */
enum class ChannelTabType(tabIndex: Int, val emptyIconRes: Int, val emptyStringRes: Int) {
    Recent(0, R.drawable.ic_channel_small, R.string.noMessagesYet),
    Group(1, R.drawable.ic_groups, R.string.ad_hoc_group_empty_state_message),
    Incident(2, R.drawable.ic_incident, R.string.empty);

    private val index = tabIndex

    fun getValue(): Int = index

    companion object {
        fun from(tabIndex: Int): ChannelTabType? = entries.firstOrNull { it.index == tabIndex }
    }
}
