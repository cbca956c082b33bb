package com.calvelia.nfresponder.apis.features.channels.ui.channel

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Page 0 is groups and page 1 is incidents; ChannelsFragment's tab arrays and tab mapping rely on
 * this order.
 */
class ChannelsPagerAdapter(private val fragment: Fragment) : FragmentStateAdapter(fragment) {
    companion object{const val ITEM_LIMIT = 8}

    // The host fragment reaches the incident list by the tag FragmentStateAdapter gives page 1
    // ("f" + its item id), so a page the pager restored from saved state is found too.
    val incidentFragment: ChannelsListFragment
        get() = fragment.childFragmentManager.findFragmentByTag("f${getItemId(1)}") as ChannelsListFragment

    override fun getItemCount(): Int = 2// groups, incidents

    override fun createFragment(position: Int): Fragment {

        return when (position) {
            0 -> {
                ChannelsListFragment.newInstance(ChannelTabType.Group.getValue())
            }
            1 -> {
                ChannelsListFragment.newInstance(ChannelTabType.Incident.getValue())
            }
            else -> {
                throw IllegalStateException("Unexpected position $position")
            }
        }
    }
}
