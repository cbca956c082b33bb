package com.calvelia.nfresponder.apis.features.channels.ui.channel

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Page 0 is groups and page 1 is incidents; ChannelsFragment's tab arrays and tab mapping rely on
 * this order.
 */
class ChannelsPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    companion object{const val ITEM_LIMIT = 8}

    // kept so the host fragment can reach the incident list
    lateinit var incidentFragment: ChannelsListFragment

    override fun getItemCount(): Int = 2// groups, incidents

    override fun createFragment(position: Int): Fragment {

        return when (position) {
            0 -> {
                ChannelsListFragment.newInstance(ChannelTabType.Group.getValue())
            }
            1 -> {
                // Reassigned whenever page 1 is created; reading it earlier throws
                // UninitializedPropertyAccessException.
                incidentFragment=ChannelsListFragment.newInstance(ChannelTabType.Incident.getValue())
                incidentFragment
            }
            else -> {
                throw IllegalStateException("Unexpected position $position")
            }
        }
    }
}
