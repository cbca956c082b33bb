package com.calvelia.nfresponder.apis.features.channels.ui.chat

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import com.calvelia.nfresponder.apis.features.channels.presentation.ChannelsViewModel
import com.pelberen.sdk.models.chat.ChatMessage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import util2.StringResolver

/**
 * The messages of one channel, oldest first, with a day label before the first message of each
 * day. Messages whose sender is currentUserId are shown as our own; the others carry the sender's
 * name and avatar, taken from the channel members when the sender is one of them.
 */
class ChatAdapter(
    private val currentUserId: String,
    private val viewModel: ChannelsViewModel,
    private val fragment: Fragment,
    private val recyclerView: RecyclerView,
    private val channelAndChatDetails: Pair<ChannelDetails, List<ChatMessage>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private sealed class Item {
        class Divider(val day: Date) : Item()
        class Message(val message: ChatMessage, val own: Boolean) : Item()
    }

    private val messages = mutableListOf<ChatMessage>()
    private val items = mutableListOf<Item>()

    /** Builds the rows from the loaded messages, ordered by date. */
    fun rebuildItems() {
        messages.clear()
        messages.addAll(channelAndChatDetails.second.sortedBy { it.date?.time ?: 0L })
        items.clear()
        var lastDay: Date? = null
        for (message in messages) {
            lastDay = appendItem(message, currentUserId, lastDay)
        }
        notifyDataSetChanged()
    }

    /**
     * Appends a message just sent by senderId at the end, with a day label first when it starts a
     * new day.
     */
    fun addMessage(senderId: String, message: ChatMessage) {
        if (message.fromId == null) message.fromId = senderId
        if (message.date == null) message.date = Date()
        val lastDay = messages.lastOrNull()?.date
        val before = items.size
        messages.add(message)
        appendItem(message, currentUserId, lastDay)
        notifyItemRangeInserted(before, items.size - before)
    }

    private fun appendItem(message: ChatMessage, ownId: String, lastDay: Date?): Date? {
        val day = message.date
        if (day != null && (lastDay == null || !isSameDay(lastDay, day))) {
            items.add(Item.Divider(day))
        }
        val own = message.isOutGoing || (message.fromId != null && message.fromId.equals(ownId, ignoreCase = true))
        items.add(Item.Message(message, own))
        return day ?: lastDay
    }

    private fun isSameDay(a: Date, b: Date): Boolean {
        val ca = Calendar.getInstance().apply { time = a }
        val cb = Calendar.getInstance().apply { time = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
        is Item.Divider -> TYPE_DIVIDER
        is Item.Message -> if (item.own) TYPE_OWN else TYPE_MEMBER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_DIVIDER -> DividerHolder(inflater.inflate(R.layout.channel_chat_message_divider, parent, false))
            TYPE_OWN -> MessageHolder(inflater.inflate(R.layout.channel_chat_message_item, parent, false))
            else -> MessageHolder(inflater.inflate(R.layout.channel_chat_message_member_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is Item.Divider -> (holder as DividerHolder).bind(item.day)
            is Item.Message -> (holder as MessageHolder).bind(item.message, item.own)
        }
    }

    private class DividerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(R.id.chatMessageDividerTextView)

        fun bind(day: Date) {
            label.text = DateUtils.getRelativeTimeSpanString(
                day.time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS
            )
        }
    }

    private inner class MessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val time: TextView = itemView.findViewById(R.id.chatMessageTimeTextView)
        private val content: TextView = itemView.findViewById(R.id.chatContentTextView)
        private val player: CustomPlayerView = itemView.findViewById(R.id.custom_player_view)
        private val memberName: TextView? = itemView.findViewById(R.id.chatMessageMemberNameTextView)
        private val avatarImage: ImageView? = itemView.findViewById(R.id.chatMemberAvatarImageView)
        private val avatarText: TextView? = itemView.findViewById(R.id.chatMemberAvatarTextView)
        private val avatarSwitcher: ViewSwitcher? = itemView.findViewById(R.id.chatMemberAvatarViewSwitcher)

        fun bind(message: ChatMessage, own: Boolean) {
            time.text = message.date?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(it) } ?: ""

            // A recording is played in the player; any other message shows its text.
            val playback = message.chatAttachment?.playbackUrl
            if (!playback.isNullOrEmpty()) {
                player.visibility = View.VISIBLE
                content.visibility = View.GONE
                player.prepare(playback)
            } else {
                player.visibility = View.GONE
                content.visibility = View.VISIBLE
                content.text = message.message ?: ""
            }

            if (!own) bindSender(message)
        }

        private fun bindSender(message: ChatMessage) {
            val fromId = message.fromId
            val member = channelAndChatDetails.first.groupMembers.firstOrNull {
                fromId != null && it.externalId.equals(fromId, ignoreCase = true)
            }
            val name = message.fromDisplayName?.takeIf { it.isNotBlank() }
                ?: member?.userDisplayName?.takeIf { it.isNotBlank() }
                ?: fromId?.let { viewModel.getDisplayName(it) }
                ?: member?.userName
                ?: StringResolver.resolve(fragment.context, R.string.undefinedContact)
            memberName?.text = name

            // Child 0 of the switcher holds the initials and child 1 the picture.
            val pictureUrl = member?.pictureUrl
            if (pictureUrl.isNullOrEmpty() || avatarImage == null) {
                avatarSwitcher?.displayedChild = 0
                val words = name.split(' ').filter { it.isNotEmpty() }
                avatarText?.text = words.take(2).joinToString("") { it.first().toString() }
                    .uppercase(Locale.ROOT).ifEmpty { "?" }
            } else {
                avatarSwitcher?.displayedChild = 1
                Glide.with(itemView.context).load(pictureUrl)
                    .placeholder(R.drawable.user)
                    .error(R.drawable.ring_progress)
                    .circleCrop()
                    .into(avatarImage)
            }
        }
    }

    private companion object {
        const val TYPE_DIVIDER = 0
        const val TYPE_OWN = 1
        const val TYPE_MEMBER = 2
    }
}
