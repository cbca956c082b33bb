package com.calvelia.nfresponder.apis.features.channels.ui.channel

/**
 * The tabs of the channels screen; the index is what travels in a list fragment's "tabType"
 * argument.
 */
enum class ChannelTabType(tabIndex: Int) {
    Recent(0),
    Group(1),
    Incident(2);

    private val index = tabIndex

    fun getValue(): Int = index

    companion object {
        fun from(tabIndex: Int): ChannelTabType? = entries.firstOrNull { it.index == tabIndex }
    }
}
