package app.channels.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.transmission.events.ContactTransmissionChangeEvent
import app.ui.binding.ChannelInfoBinding
import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.model.LastMessage
import com.calvelia.nfresponder.apis.features.channels.presentation.ChannelsViewModel
import com.calvelia.nfresponder.apis.features.channels.ui.channel.ChannelTabType
import util2.StringResolver

/**
 * Rows of the channels list: icon, name, type, member count or last message, and the speaker and
 * notification mute toggles. Pinned channels come first, then the most recently active.
 */
class ChannelsAdapter(
    private val context: Context,
    private val onChannelClick: (Channel) -> Unit,
    private val onChannelEditRequested: (Channel) -> Unit,
    private val viewModel: ChannelsViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val tabType: ChannelTabType,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<ChannelsAdapter.ChannelViewHolder>() {

    private val items = mutableListOf<Channel>()

    /** The channels as shown, in display order. */
    val channels: List<Channel>
        get() = items

    /**
     * Replaces the shown channels. A null list empties the view; with sort set the pinned and most
     * recent channels move to the top.
     */
    fun setChannels(data: List<Channel>?, sort: Boolean) {
        items.clear()
        data?.let { items.addAll(it) }
        if (sort) sortItems()
        notifyDataSetChanged()
    }

    fun sortChannels() {
        sortItems()
        notifyDataSetChanged()
    }

    private fun sortItems() {
        val sorted = items.sortedWith(
            compareByDescending<Channel> { it.isPinned }
                .thenByDescending { it.latestMessage?.getTime() }
        )
        items.clear()
        items.addAll(sorted)
    }

    /**
     * A transmission started or stopped on a channel: its active marker follows the event, and a
     * channel that starts transmitting clears the marker on all others.
     */
    fun refreshChannel(update: Pair<Channel, ContactTransmissionChangeEvent>) {
        val (channel, event) = update
        val active = event.isTransmitting && event.transmissionType == com.pelberen.sdk.models.TransmissionType.Audio
        items.forEachIndexed { index, item ->
            val isTarget = item.externalId != null && item.externalId == channel.externalId
            val newFlag = if (isTarget) active else if (active) false else item.localFlag
            if (item.localFlag != newFlag) {
                item.localFlag = newFlag
                notifyItemChanged(index)
            }
        }
    }

    /** A new message arrived on a channel: the row shows it and the list is sorted again. */
    fun updateChannelLastMessage(update: Pair<Channel, LastMessage>) {
        val (channel, message) = update
        val index = items.indexOfFirst { it.entityId == channel.entityId }
        if (index < 0) return
        items[index] = channel
        channel.latestMessage = message
        sortChannels()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.channel_info_layout, parent, false)
        return ChannelViewHolder(ChannelInfoBinding.bind(view))
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ChannelViewHolder(private val binding: ChannelInfoBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(channel: Channel) {
            binding.channelNameTextView.text = channel.channelName
            binding.channelTypeTextView.text = StringResolver.resolve(context, channel.type.labelRes)

            // The last message text replaces the member count when there is one.
            val lastText = channel.latestMessage?.getPayload()?.text
            binding.channelMembersCountTextView.text = if (!lastText.isNullOrEmpty()) {
                lastText
            } else {
                StringResolver.resolve(context, R.string.channelMembersCount, channel.membersCount)
            }

            // The creator line is only used in the chat header.
            binding.channelCreatorTextView.visibility = View.GONE

            bindIcon(channel)

            binding.channelMembersImageView.setImageResource(
                if (channel.localFlag) R.drawable.ic_channel_active else R.drawable.ic_channel_small
            )

            binding.channelMuteSpeakerImageView.setImageResource(
                if (channel.isMuteSpeaker) R.drawable.ic_speaker_off_grey_24dp else R.drawable.ic_speaker_speaking_grey_24dp
            )
            binding.channelMuteSpeakerImageView.setOnClickListener {
                viewModel.switchChannelSpeakerMuted(channel).observe(lifecycleOwner) { refresh(channel) }
            }

            binding.channelMuteNotificationsImageView.setImageResource(
                if (channel.isMuteNotifications) R.drawable.ic_brownish_bell_outline_24dp else R.drawable.ic_bell_white_24dp
            )
            binding.channelMuteNotificationsImageView.setOnClickListener {
                viewModel.switchChannelNotificationsMuted(channel).observe(lifecycleOwner) { refresh(channel) }
            }

            // The selected channel is shown activated.
            val selected = viewModel.selectedChannelEvents.value
            binding.root.isActivated = selected != null && selected.entityId == channel.entityId

            binding.root.setOnClickListener { onChannelClick(channel) }
            // Only channels the user may edit open the editor on a long press.
            binding.root.setOnLongClickListener {
                if (channel.canEdit) {
                    onChannelEditRequested(channel)
                    true
                } else {
                    false
                }
            }
        }

        private fun bindIcon(channel: Channel) {
            val typeIcon = when (channel.type) {
                Channel.Type.Group -> R.drawable.ptt_group_budge
                Channel.Type.Chat -> R.drawable.ptt_chat_budge
                Channel.Type.Incident -> R.drawable.ptt_incident_budge
                Channel.Type.AdHocOneOnOne -> R.drawable.ptt_chat_budge
                Channel.Type.AdHoc -> R.drawable.ptt_group_budge
            }
            val icon = binding.channelAvatarContainer.channelIconImageView
            val badge = binding.channelAvatarContainer.channelIndicatorIconImageView
            if (!channel.channelIcon.isNullOrEmpty()) {
                // A remote icon gets the type badge overlaid; without one the type drawable is the
                // icon itself.
                Glide.with(context)
                    .load(channel.channelIcon)
                    .circleCrop()
                    .placeholder(R.drawable.ring_progress)
                    .error(typeIcon)
                    .into(icon)
                badge.visibility = View.VISIBLE
                badge.setImageResource(typeIcon)
            } else {
                badge.visibility = View.INVISIBLE
                Glide.with(context).clear(icon)
                icon.setImageResource(typeIcon)
            }
        }

        /** Takes over the mute flags of the repository's copy and redraws the row. */
        private fun refresh(channel: Channel) {
            val fresh = viewModel.getChannelById(channel.entityId)
            if (fresh != null) {
                channel.isMuteSpeaker = fresh.isMuteSpeaker
                channel.isMuteNotifications = fresh.isMuteNotifications
            }
            val index = items.indexOf(channel)
            if (index >= 0) notifyItemChanged(index)
        }
    }
}
