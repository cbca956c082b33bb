/*
 * Shows the members of one channel in a RecyclerView, one row per entry of
 * channelDetails.groupMembers. Each row shows a display name, falling back to the user name, a
 * name looked up through the view model, or an "undefined contact" string. It also shows either an
 * image loaded by Glide or initials built from that name. Members without an externalId get a grey
 * name and initials, the others black.
 */
package app.channels.ui

import android.content.Context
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
import app.net.model.ChannelMember
import java.util.Locale
import util2.StringResolver

class ChannelMembersAdapter(
    private val context: Context,
    val viewModel: ChannelsViewModel,
    private val viewLifecycleOwner: LifecycleOwner,
    private val channelDetails: ChannelDetails
) :
    RecyclerView.Adapter<ChannelMembersAdapter.MemberViewHolder>() {

    /**
     * The position indexes groupMembers directly, so that list must not change without notifying
     * the adapter.
     */
    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val member = channelDetails.groupMembers[position]
        holder.bind(member)
    }

    override fun getItemCount(): Int {
        return channelDetails.groupMembers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.channel_member_item, parent, false) as View
        return MemberViewHolder(v)

    }

    /**
     * Views are looked up on each bind rather than cached in the holder.
     */
    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Every branch sets the switcher child and the text colours, so a recycled row keeps
         * nothing from the member it showed before.
         */
        fun bind(channelMember: ChannelMember) {
            val channelMemberNameTextView: TextView =
                itemView.findViewById(R.id.channelMemberNameTextView)
            val channelMemberAvailableTextView: TextView =
                itemView.findViewById(R.id.channelMemberAvailableTextView)
            val channelMemberAvatarImageView: ImageView =
                itemView.findViewById(R.id.channelMemberAvatarImageView)
            val channelMemberAvatarTextView: TextView =
                itemView.findViewById(R.id.channelMemberAvatarTextView)

            val avatarFlipper: ViewSwitcher =
                itemView.findViewById(R.id.channelMemberAvatarViewSwitcher)

            var channelMemberName: String? = channelMember.userDisplayName
            val pictureUrl = channelMember.pictureUrl
            val externalId = channelMember.externalId

            //STOPSHIP: refine display names logic for channel members
            if (channelMemberName.isNullOrEmpty()) {
                // Without an externalId there is nothing to pass to the view model lookup, so the
                // member's own userName is used instead.
                if (externalId.isNullOrEmpty()) {
                    channelMemberName = channelMember.userName
                        ?: StringResolver.resolve(context, R.string.undefinedContact)
                } else {
                    channelMemberName = viewModel.getDisplayName(externalId)
                        ?: StringResolver.resolve(context, R.string.undefinedContact)
                }
            }

            //if User has profile picture
            //set ImageView instead of Initials (Flip to ImageView)
            if (pictureUrl.isNullOrEmpty()) {
                // Child 0 of the switcher is the initials text; child 1 is the image.
                avatarFlipper.displayedChild = 0

                // Example: "ana maria" splits into ["ana", "maria"] and gives "AM". An empty name
                // gives [""] and so "?". A leading space in " bob" gives ["", "bob"] and so "?B".
                val fullName: List<String> = channelMemberName.split(' ')
                var nameInitials: String =
                    if (fullName[0].isNotEmpty())
                        fullName[0][0].toString()
                    else "?"
                // The length check skips an empty second part, as in "Ana " splitting to ["Ana",
                // ""], which leaves just "A".
                if (fullName.size > 1 && fullName[1].length > 0)
                    nameInitials += fullName[1][0]
                // Locale.ROOT keeps the upper-casing the same whatever the device language is.
                nameInitials = nameInitials.uppercase(Locale.ROOT)
                if (externalId.isNullOrEmpty()) {
                    channelMemberAvatarTextView.setTextColor(
                        context.resources.getColor(
                            R.color.greyish,
                            null
                        )
                    )
                } else {
                    channelMemberAvatarTextView.setTextColor(
                        context.resources.getColor(
                            android.R.color.black,
                            null
                        )
                    )

                }
                channelMemberAvatarTextView.text = nameInitials
            } else {
                //Show ImageView
                avatarFlipper.displayedChild = 1
                //Set picture to imageView
                Glide.with(itemView.context).load(pictureUrl)//From URL
                    .placeholder(R.drawable.user)//While loading
                    .error(R.drawable.ring_progress)//If Error
                    .circleCrop()
                    .into(channelMemberAvatarImageView)//Into which ImageView
            }

            //REFACTOR as computed properties
            if (externalId.isNullOrEmpty()) {
                // Uses the same externalId rule as the initials colour above, so the name and its
                // avatar are always greyed together.
                channelMemberNameTextView.setTextColor(
                    context.resources.getColor(
                        R.color.greyish,
                        null
                    )
                )
            } else {
                channelMemberNameTextView.setTextColor(
                    context.resources.getColor(
                        android.R.color.black,
                        null
                    )
                )
            }

            channelMemberNameTextView.text = channelMemberName

        }
    }

}
