/*
 * Turns one channel's chat messages into a RecyclerView list that mixes date dividers, the current
 * user's own messages and other members' messages. rebuildItems fills the list from the
 * constructor's message list and puts a divider before each new calendar day. addMessage appends
 * one live message, after addDividerIfNeeded decides whether a divider goes first. Each ChatItem's
 * viewType is a layout id that picks both the inflated layout and, in onCreateViewHolder, the
 * holder class that binds it. Holders that show a playback URL prepare a CustomPlayerView, which
 * is released in onViewRecycled.
 */
package chat.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import com.calvelia.nfresponder.apis.features.channels.presentation.ChannelsViewModel
import com.calvelia.nfresponder.apis.features.channels.ui.chat.CustomPlayerView
import com.pelberen.sdk.models.chat.ChatMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatMessageAdapter(
    private val externalId: String,
    private val viewModel: ChannelsViewModel,
    private val viewLifecycleOwner: LifecycleOwner,
    private val recyclerView: RecyclerView,
    private val channelAndChatDetails: Pair<ChannelDetails, List<ChatMessage>>
) : RecyclerView.Adapter<ChatMessageAdapter.BaseViewHolder>() {

    companion object {
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        /**
         * Through format-then-parse, dateFormat also truncates a Date to midnight of its day in
         * the default time zone, and dividers compare those truncated dates.
         */
        private val dateFormat = SimpleDateFormat("dd/MM/yy", Locale.getDefault())
    }

    /**
     * Holds dividers and messages in display order, and indexes in this list are the adapter
     * positions.
     */
    private val chatItems = ArrayList<ChatItem>()


    /**
     * Appends to chatItems, not to the argument, in the order given without sorting. A divider for
     * a day goes in whenever a message's day differs from the previous message's day. Example:
     * messages at 3 Jan 10:00, 3 Jan 18:00 and 4 Jan 09:00 give divider 03/01, two messages,
     * divider 04/01, then one message.
     */
    private fun insertDateDividers(chatMessageItems: ArrayList<ChatItem>) {
        var lastDate: Date? = null

        for (item in chatMessageItems) {
            // A message without a date falls back to the ChatItem's construction time.
            val currentDate = dateFormat.parse(dateFormat.format(item.chatMessage?.date ?: item.date))

            if (lastDate == null || currentDate != lastDate) {
                // A null chatMessage makes viewType resolve to the divider layout.
                val divider = ChatItem("", "", null, null, "")
                divider.date = currentDate
                chatItems.add(divider)
                lastDate = currentDate
            }

            chatItems.add(item)
        }
    }


    /**
     * True only when date2 is strictly more than 86,400,000 ms after date1. A null date2, or a
     * date2 earlier than date1, gives false.
     */
    private fun isMoreThanADayApart(date1: Date, date2: Date?): Boolean {
        if (date2 == null) return false
        val diffInMillis = date2.time - date1.time
        return diffInMillis > 24 * 60 * 60 * 1000 // 24 hours in milliseconds
    }

    private fun addDividerIfNeeded(chatMessage: ChatMessage) {
        // A message with a null date returns here, so no divider is added for it.
        val messageDate = dateFormat.parse(dateFormat.format(chatMessage.date ?: return))

        val lastMessage = chatItems.takeIf { it.isNotEmpty() }?.last()

        val lastDivider =
            chatItems.lastOrNull { it.viewType == R.layout.channel_chat_message_divider }

        // lastDivider.date is midnight of its day, so a message at 00:30 the next day is 24.5
        // hours later and gets a divider. With no divider yet, the message also gets one.
        if (lastDivider == null || isMoreThanADayApart(lastDivider.date, chatMessage.date)) {
            val divider = ChatItem("", "", null, null, "")
            divider.date = messageDate
            chatItems.add(divider)
            // Notifying right after the add keeps RecyclerView's count in step with chatItems
            // before addMessage appends the message.
            notifyItemInserted(chatItems.size - 1)
        }
    }

    /**
     * myExternalId decides through viewType whether this message renders as the user's own. The
     * avatar is null when the sender isn't among the group members, and MemberViewHolder then
     * shows initials. No scroll is done here.
     */
    fun addMessage(myExternalId: String, chatMessage: ChatMessage) {
        // Add divider if this message is more than a day after the last divider
        addDividerIfNeeded(chatMessage)

        val avatarIcon =
            channelAndChatDetails.first.groupMembers.find { it.externalId == chatMessage.fromId }?.pictureUrl

        val displayName = resolveDisplayName(chatMessage)

        chatItems.add(
            ChatItem(
                myExternalId = myExternalId,
                externalId = externalId,
                chatMessage = chatMessage,
                avatarIcon = avatarIcon,
                displayName = displayName
            )
        )
        notifyItemInserted(chatItems.size - 1)
    }

    override fun getItemCount(): Int {
        return chatItems.size
    }

    override fun getItemViewType(position: Int): Int {
        return chatItems[position].viewType
    }

    /**
     * Drops every current item, including those added through addMessage, and rebuilds only from
     * the constructor's message list. Because myExternalId is set to externalId, messages whose
     * fromId equals externalId become the user's own messages.
     */
    fun rebuildItems() {
        chatItems.clear()

        val newItems = arrayListOf<ChatItem>()
        channelAndChatDetails.second.forEach { message ->
            val avatarIcon =
                channelAndChatDetails.first.groupMembers.find { it.externalId == message.fromId }?.pictureUrl

            newItems.add(
                ChatItem(
                    myExternalId = externalId,
                    externalId = externalId,
                    chatMessage = message,
                    avatarIcon,
                    resolveDisplayName(message)
                )
            )
        }

        insertDateDividers(newItems)

        notifyDataSetChanged()
        // The guard stops a scroll to position -1 when the list is empty.
        if (itemCount > 0) recyclerView.smoothScrollToPosition(itemCount - 1)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(chatItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // viewType is itself a layout resource id, so it can be inflated directly. Any id other
        // than the two message layouts gets a DividerViewHolder.
        val layout = LayoutInflater.from(parent.context).inflate(viewType, parent, false)

        return when (viewType) {
            R.layout.channel_chat_message_item -> ItemViewHolder(layout)
            R.layout.channel_chat_message_member_item -> MemberViewHolder(layout)
            else -> DividerViewHolder(layout)
        }
    }

    /**
     * Keeps the message's own name unless it is null, empty or starts with "undefined" in any
     * case. Otherwise it asks the view model by fromId, using "" for a null fromId, and finally
     * falls back to "Undefined contact". Example: "UNDEFINED user" goes to the view model.
     */
    private fun resolveDisplayName(chatMessage: ChatMessage): String {
        return if (chatMessage.fromDisplayName.isNullOrEmpty() || chatMessage.fromDisplayName?.startsWith(
                "undefined",
                true
            ) == true
        ) {
            (viewModel.getDisplayName(chatMessage.fromId ?: "") ?: "Undefined contact")
        } else {
            (chatMessage.fromDisplayName ?: "Undefined contact")
        }
    }

    class ChatItem(
        private val myExternalId: String,
        private val externalId: String,
        val chatMessage: ChatMessage? = null,
        val avatarIcon: String? = null,
        val displayName: String
    ) {
        private val createdAtMillis = System.currentTimeMillis()
        /**
         * For a message item this is only a fallback time. Divider code overwrites it with
         * midnight of the divider's day.
         */
        var date = Date()

        val viewType: Int
            get() {
                // A null message gives a divider. So does a message with an empty fromId when
                // myExternalId is also empty. A fromId equal to myExternalId gives the own-message
                // layout. Anything else, including a null fromId, gives the member layout.
                return chatMessage?.let {
                    if (it.fromId?.isEmpty() == true && myExternalId.isEmpty()) {
                        R.layout.channel_chat_message_divider
                    } else if (it.fromId == myExternalId) {
                        R.layout.channel_chat_message_item
                    } else {
                        R.layout.channel_chat_message_member_item
                    }
                } ?: R.layout.channel_chat_message_divider
            }
    }

    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * recycle is called from onViewRecycled once the holder leaves the screen.
         */
        abstract fun bind(chatMessageItem: ChatItem)
        abstract fun recycle()
    }

    class DividerViewHolder(itemView: View) : BaseViewHolder(itemView) {
        override fun bind(chatMessageItem: ChatItem) {
            val messageTimeTextView =
                itemView.findViewById<TextView>(R.id.chatMessageTimeTextView)

            // Dividers show the day only, as dd/MM/yy.
            messageTimeTextView.text = dateFormat.format(chatMessageItem.date)
        }
        override fun recycle() {}
    }

    class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val playerView: CustomPlayerView = itemView.findViewById<CustomPlayerView>(R.id.custom_player_view)
        override fun bind(chatMessageItem: ChatItem) {
            val messageTextView =
                itemView.findViewById<TextView>(R.id.chatContentTextView)

            val messageTimeTextView =
                itemView.findViewById<TextView>(R.id.chatMessageTimeTextView)

            chatMessageItem.chatMessage?.let { message ->
                messageTimeTextView.text = timeFormat.format(message.date ?: chatMessageItem.date)
            }

            // Holders are reused, so visibility is reset each time because a previous bind may
            // have hidden the text.
            messageTextView.visibility = View.VISIBLE
            // A playback URL takes priority over text. The return skips text binding, so the text
            // view keeps its old content but stays hidden.
            chatMessageItem.chatMessage?.chatAttachment?.playbackUrl?.let { url ->
                playerView.prepare(url)
                messageTextView.visibility = View.GONE
                playerView.visibility = View.VISIBLE
                return
            }

            chatMessageItem.chatMessage?.let { message ->
                playerView.visibility = View.GONE
                messageTextView.visibility = View.VISIBLE
                messageTextView.text = message.message
            }

        }

        /**
         * Releases the player that was prepared in bind when the holder is recycled.
         */
        override fun recycle() {
            playerView.release()
        }
    }

    class MemberViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val playerView: CustomPlayerView = itemView.findViewById<CustomPlayerView>(R.id.custom_player_view)

        override fun bind(chatMessageItem: ChatItem) {
            val messageTextView =
                itemView.findViewById<TextView>(R.id.chatContentTextView)
            val messageTimeTextView =
                itemView.findViewById<TextView>(R.id.chatMessageTimeTextView)
            val messageMemberNameTextView =
                itemView.findViewById<TextView>(R.id.chatMessageMemberNameTextView)
            val chatMemberAvatarImageView =
                itemView.findViewById<ImageView>(R.id.chatMemberAvatarImageView)
            val chatMemberAvatarTextView =
                itemView.findViewById<TextView>(R.id.chatMemberAvatarTextView)
            val chatMemberAvatarViewSwitcher = itemView.findViewById<ViewSwitcher>(R.id.chatMemberAvatarViewSwitcher)

            chatMessageItem.chatMessage?.let { message ->
                messageTimeTextView.text = timeFormat.format(message.date ?: chatMessageItem.date)
                messageMemberNameTextView.text = chatMessageItem.displayName

                // With no avatar URL, the switcher shows initials instead of an image.
                if (
                    chatMessageItem.avatarIcon.isNullOrEmpty()
                ) {
                    // Takes the first character of the first and second space-separated words.
                    // "Ana Maria Lopez" gives "AM", "bob" gives "B" and an empty name gives "?".
                    // "Ana  Lopez", with two spaces, splits to an empty second word, so it gives
                    // just "A".
                    var initials = if (chatMessageItem.displayName.length > 0)
                        chatMessageItem.displayName[0].toString() else "?"

                    val words = chatMessageItem.displayName.split(' ')
                    if (words.size > 1 && words[1].length > 0) {
                        initials += words[1][0]
                    }

                    // Child 0 is paired with the initials text here, and child 1 with the Glide
                    // image below.
                    chatMemberAvatarViewSwitcher.displayedChild = 0
                    chatMemberAvatarTextView.text = initials.uppercase()
                } else {
                    chatMemberAvatarViewSwitcher.displayedChild = 1
                    // Loads the URL cropped to a circle, with a progress ring while loading and
                    // the user drawable on error.
                    Glide.with(itemView.context)
                        .load(chatMessageItem.avatarIcon)
                        .error(R.drawable.user)
                        .placeholder(R.drawable.ring_progress)
                        .circleCrop()
                        .into(chatMemberAvatarImageView)
                }
            }

            // Same rule as ItemViewHolder: an attachment hides the text and returns early, while
            // the name, time and avatar are already set.
            chatMessageItem.chatMessage?.chatAttachment?.playbackUrl?.let { url ->
                playerView.prepare(url)
                messageTextView.visibility = View.GONE
                playerView.visibility = View.VISIBLE
                return
            }

            chatMessageItem.chatMessage?.let { message ->
                playerView.visibility = View.GONE
                messageTextView.visibility = View.VISIBLE
                messageTextView.text = message.message
            }
        }

        override fun recycle() {
            playerView.release()
        }
    }

    /**
     * Calling holder.recycle after super releases players in message holders. Divider holders do
     * nothing.
     */
    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }
}
