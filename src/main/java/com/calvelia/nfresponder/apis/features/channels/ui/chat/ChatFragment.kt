/*
 * Shows one channel's chat screen inside a parent ChannelsFragment and shares that parent's
 * ChannelsViewModel. On view creation it reads its arguments, selects the channel in the view
 * model, and stops with an alert if the entity id is zero. Otherwise it shows the parent's loading
 * overlay and observes the combined channel details and message history. On success it fills the
 * header, message list and send input, requests the call and builds the members list; on failure
 * it shows an alert that pops the back stack. The send, speaker-mute and notification-mute actions
 * each observe a result from the view model and then refresh the screen, while lifecycle callbacks
 * set the view model's callState and hide the parent's talk bar when the keyboard is open.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chat

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import com.calvelia.nfresponder.apis.features.channels.presentation.ChannelsViewModel
import com.calvelia.nfresponder.apis.features.channels.ui.ChannelsTalkButtonFragment
import com.calvelia.nfresponder.apis.features.channels.ui.ReporterErrorDialog
import com.calvelia.nfresponder.apis.features.channels.ui.channel.ChannelsFragment
import com.calvelia.nfresponder.apis.model.mission.IncidentChangeRegistrar
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.pelberen.sdk.models.chat.ChatMessage
import app.incident.ReporterAlert
import app.net.model.ChannelMember
import app.channels.ui.ChannelMembersAdapter
import app.ui.binding.ChatFragmentBinding
import util2.StringResolver

/**
 * Listens for incident events through IncidentChangeRegistrar; it registers in onCreateView and
 * unregisters in onDetach.
 */
class ChatFragment : CustomArgsFragment(), IncidentChangeRegistrar.OnIncidentChangeListener {
    companion object {}

    /**
     * Non-null only from onCreateView until onDestroyView; getBinding throws outside that window.
     */
    private var binding: ChatFragmentBinding? = null

    /**
     * Created in onCreateView and used for every error alert on this screen.
     */
    private lateinit var channelsHelper: ReporterErrorDialog

    /**
     * Scoped to the parent fragment through ownerProducer, so ChannelsFragment and its other
     * children share this instance; requireParentFragment throws if there is no parent.
     */
    private val viewModel: ChannelsViewModel by viewModels(
        ownerProducer = ::requireChannelsFragment)

    /**
     * Assigned in onApplyInsets from the parent's bottom bar container, and bindChannelDetails
     * calls it, so insets must be dispatched before a channel load succeeds.
     */
    private lateinit var channelsTalkButtonFragment: ChannelsTalkButtonFragment

    /**
     * Filled from the arguments in onCreate, or "" if the key is missing; onViewCreated reads the
     * same argument into its own local.
     */
    private var externalId: String = ""

    /**
     * Assigned in setupChatMessages each time a load succeeds.
     */
    private lateinit var adapter: ChatAdapter

    private fun requireChannelsFragment(): Fragment {
        return requireParentFragment()
    }

    /**
     * The !! throws once the view is destroyed; observers are bound to viewLifecycleOwner, so
     * their callbacks only arrive while the binding exists.
     */
    private fun getBinding(): ChatFragmentBinding = binding!!

    private fun bindChannelDetails(channelDetails: ChannelDetails) {
        // With an icon URL, Glide loads it cropped to a circle, shows a progress ring while
        // loading and the group badge on error, and the small indicator shows the type badge;
        // without one, the type badge goes into the main image instead.
        if (!channelDetails.icon.isNullOrEmpty()) {
            Glide
                .with(requireContext())
                .load(channelDetails.icon)
                .circleCrop()
                .placeholder(R.drawable.ring_progress)
                .error(R.drawable.ptt_group_budge)
                .into(getBinding().chatGroupChannelContainer.channelAvatarContainer.channelIconImageView)

            getBinding().chatGroupChannelContainer.channelAvatarContainer.channelIndicatorIconImageView.visibility = View.VISIBLE
            // The when covers every Channel.Type; AdHocOneOnOne reuses the chat badge and AdHoc
            // reuses the group badge.
            val id = when (channelDetails.channelType) {
                Channel.Type.Group -> R.drawable.ptt_group_budge
                Channel.Type.Chat -> R.drawable.ptt_chat_budge
                Channel.Type.Incident -> R.drawable.ptt_incident_budge
                Channel.Type.AdHocOneOnOne -> R.drawable.ptt_chat_budge
                Channel.Type.AdHoc -> R.drawable.ptt_group_budge
            }

            getBinding().chatGroupChannelContainer.channelAvatarContainer.channelIndicatorIconImageView.setImageResource(id)
        } else {
            // fallback on specific channel type icon
            updateChannelIcon(channelDetails)
        }

        getBinding().chatGroupChannelContainer.channelNameTextView.text = channelDetails.name
        getBinding().chatGroupChannelContainer.channelTypeTextView.text = StringResolver.resolve(this,
            channelDetails.channelType.labelRes)
        getBinding().chatGroupChannelContainer.channelMembersCountTextView.text = StringResolver.resolve(this, R.string.channelMembersCount,
            channelDetails.membersCount)
        // Needs channelsTalkButtonFragment to have been set by onApplyInsets.
        channelsTalkButtonFragment.setMembersCount(channelDetails.membersCount)

        // Hidden by default and shown only when a creator with a non-empty name is found below.
        getBinding().chatGroupChannelContainer.channelCreatorTextView.visibility = View.GONE
        var creator : ChannelMember? = null
        // Linear scan that keeps the first member whose userId equals creatorId; an empty list or
        // no match leaves creator null.
        for(i in channelDetails.groupMembers) {
            if (i.userId == channelDetails.creatorId) {
                creator = i
                break
            }
        }
        if (creator != null) {
            if(!creator.userName.isNullOrEmpty()) {
                getBinding().chatGroupChannelContainer.channelCreatorTextView.text =
                    StringResolver.resolve(this, R.string.channelCreatedBy, creator.userName)
                getBinding().chatGroupChannelContainer.channelCreatorTextView.visibility = View.VISIBLE
            }
        }
        // The members toggle is hidden when the group has no members.
        getBinding().chatGroupChannelContainer.channelMembersImageView.visibility = if (channelDetails.groupMembers.isEmpty()) View.GONE else View.VISIBLE
        getBinding().chatGroupChannelContainer.channelMembersImageView.setOnClickListener(::toggleChildView)
        // The speaker and bell icons and their click handlers are set only if the view model knows
        // a Channel for this externalId; each lambda captures that Channel object.
        val channel = viewModel.getChannelByExternalId(channelDetails.externalId)
        if (channel != null) {
            updateSpeakerIcon(channel)
            getBinding().chatGroupChannelContainer.channelMuteSpeakerImageView.setOnClickListener{ view: View ->
                onSpeakerToggleClicked(
                    channel, view)
            }
            updateBellIcon(channel)
            getBinding().chatGroupChannelContainer.channelMuteNotificationsImageView.setOnClickListener{ view: View ->
                onBellToggleClicked(
                    channel, view)
            }
        }
    }

    /**
     * Builds a new layout manager and adapter on each call, replacing any earlier ones.
     */
    private fun setupMembersList(channelDetails: ChannelDetails) {
        val rv = getBinding().channelMembersRecyclerView
        rv.layoutManager = LinearLayoutManager(rv.context)
        val adapter = ChannelMembersAdapter(requireContext(), viewModel, this, channelDetails)
        adapter.notifyDataSetChanged()
        rv.adapter = adapter
    }

    /**
     * The externalId passed here is viewModel.storedChannelId from onChannelLoaded. An empty
     * history shows the placeholder and skips rebuildItems.
     */
    private fun setupChatMessages(externalId: String, channelAndChatDetails: Pair<ChannelDetails, List<ChatMessage>>) {
        val chatMessages = getBinding().chatMessagesRecyclerView
        val layoutManager = LinearLayoutManager(context)
        chatMessages.layoutManager = layoutManager
        adapter =
            ChatAdapter(
                externalId, viewModel, this, chatMessages, channelAndChatDetails)
        getBinding().noMessagesYetTextView.text = StringResolver.resolve(this, R.string.noMessagesYet)
        if (channelAndChatDetails.second.isEmpty()) {
            getBinding().noMessagesYetContainer.visibility = View.VISIBLE
        } else {
            adapter.rebuildItems()
        }

        // fade out the overlay, now that the chat messages have been loaded, we're ready to show screen
        val channelsFrag = parentFragment as ChannelsFragment
        channelsFrag.fadeOutOverlay()

        // The adapter is attached after rebuildItems, so the list first draws with the built
        // items.
        chatMessages.adapter = adapter
    }

    private fun onDetailsShown(channelDetails: ChannelDetails) {

    }

    /**
     * The send button's state changes only in afterTextChanged; until the first edit it keeps the
     * state set by the layout.
     */
    private fun setupSendMessageInput(channelDetails: ChannelDetails) {
        val channelMessageEditText = getBinding().chatTextInputContainer.messageEditText
        val channelsSentChatMessageImageView = getBinding().chatTextInputContainer.sentImageView
        channelsSentChatMessageImageView.setOnClickListener { view: View ->
            sendChatMessage(
                channelDetails, channelMessageEditText, view)
        }
        channelMessageEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only text counts as empty: "   " disables the button, while " hi "
                // enables it.
                if (s?.toString()?.trim()?.isNotEmpty() == true) {
                    channelsSentChatMessageImageView.setImageResource(R.drawable.channels_submit_chat_message_enabled)
                    channelsSentChatMessageImageView.isClickable = true
                    channelsSentChatMessageImageView.isEnabled = true
                } else {
                    channelsSentChatMessageImageView.setImageResource(R.drawable.channels_submit_chat_message_disabled)
                    channelsSentChatMessageImageView.isClickable = false
                    channelsSentChatMessageImageView.isEnabled = false
                }

            }

        })

    }

    /**
     * Flips the ViewSwitcher between child 0 and child 1 and swaps the members icon on each flip,
     * so the icon follows the shown child.
     */
    private fun toggleChildView(view: View) {
        if (getBinding().chatMembersViewSwitcher.displayedChild == 0) {
            getBinding().chatMembersViewSwitcher.displayedChild = 1
            getBinding().chatGroupChannelContainer.channelMembersImageView.setImageResource(R.drawable.ic_channel_chat_small)
        } else {
            getBinding().chatMembersViewSwitcher.displayedChild = 0;
            getBinding().chatGroupChannelContainer.channelMembersImageView.setImageResource(R.drawable.ic_channel_small)
        }
    }

    /**
     * Each click starts a new observation; onSpeakerUpdated then redraws from the captured
     * Channel's isMuteSpeaker.
     */
    private fun onSpeakerToggleClicked(channel: Channel, view: View) {
        viewModel.switchChannelSpeakerMuted(channel).observe(viewLifecycleOwner,
            onSpeakerUpdated(channel))
    }

    /**
     * Runs for every emitted Resource whatever its status, redrawing from the channel's current
     * flag.
     */
    private fun onSpeakerUpdated(channel: Channel): (Resource<*>) -> Unit =
        {
            updateSpeakerIcon(channel)
        }

    /**
     * Same flow as the speaker toggle, but through switchChannelNotificationsMuted and
     * updateBellIcon.
     */
    private fun onBellToggleClicked(channel: Channel, view: View) {
        viewModel.switchChannelNotificationsMuted(channel).observe(viewLifecycleOwner,
            onBellUpdated(channel))
    }

    private fun onBellUpdated(channel: Channel): (Resource<*>) -> Unit =
        {
            updateBellIcon(channel)
        }

    /**
     * Sends the field's text as typed, without trimming; the view parameter is not read.
     */
    private fun sendChatMessage(channelDetails: ChannelDetails,
        channelMessageEditText: EditText, view: View) {
        viewModel.sendMessage(
            channelDetails, channelMessageEditText.text.toString()).observe(viewLifecycleOwner,
            alertResultAfterSend(channelMessageEditText))
    }

    /**
     * On success it clears the field, appends the returned message under storedChannelId, hides
     * the placeholder and scrolls to the last item (itemCount 5 scrolls to position 4). On any
     * other status it shows the resource's messageRes, or the generic send-failed text, and its
     * dismiss action does nothing, so the typed text is kept.
     */
    private fun alertResultAfterSend(channelMessageEditText: EditText) : (Resource<*>) -> Unit = {
        if (it.status == Resource.Status.SUCCESS) {
            // message send was successful -> clear edit text and add the message to the chat list
            channelMessageEditText.setText("")
            (getBinding().chatMessagesRecyclerView.adapter as ChatAdapter).addMessage(
                viewModel.storedChannelId, it.data as ChatMessage)
            getBinding().noMessagesYetContainer.visibility = View.GONE
            getBinding().chatMessagesRecyclerView.scrollToPosition(
                (getBinding().chatMessagesRecyclerView.adapter as ChatAdapter).itemCount - 1)

        } else {
            channelsHelper.showReporterAlert(
                ReporterAlert(
                    R.string.error,
                    it.messageRes ?: R.string.chat_message_send_failed,
                    R.string.ok,
                    R.string.cancel,
                    R.drawable.ic_general_error,
                    false,
                    false,
                    dismissAction = { }
                )
            )
        }
    }

    /**
     * Makes the bell visible and picks the icon from isMuteNotifications: the brownish outline
     * when muted, white otherwise.
     */
    private fun updateBellIcon(channel: Channel) {
        getBinding().chatGroupChannelContainer.channelMuteNotificationsImageView.visibility = View.VISIBLE
        val resId = when {
            channel.isMuteNotifications -> {
                R.drawable.ic_brownish_bell_outline_24dp }
            else -> R.drawable.ic_bell_white_24dp }
        getBinding().chatGroupChannelContainer.channelMuteNotificationsImageView.setImageResource(resId)
    }

    /**
     * Makes the speaker visible and shows the off icon when isMuteSpeaker is set, the speaking
     * icon otherwise.
     */
    private fun updateSpeakerIcon(channel: Channel) {
        getBinding().chatGroupChannelContainer.channelMuteSpeakerImageView.visibility = View.VISIBLE
        val resId = when {
            channel.isMuteSpeaker -> R.drawable.ic_speaker_off_grey_24dp
            else -> R.drawable.ic_speaker_speaking_grey_24dp
        }
        getBinding().chatGroupChannelContainer.channelMuteSpeakerImageView.setImageResource(resId)
    }


    /**
     * INVISIBLE hides the indicator badge but keeps its space in the avatar layout.
     */
    private fun updateChannelIcon(channelDetails: ChannelDetails) {
        getBinding().chatGroupChannelContainer.channelAvatarContainer.channelIndicatorIconImageView.visibility = View.INVISIBLE
        getBinding().chatGroupChannelContainer.channelAvatarContainer.channelIconImageView.setImageResource(
            when (channelDetails.channelType) {
                Channel.Type.Group -> R.drawable.ptt_group_budge
                Channel.Type.Chat -> R.drawable.ptt_chat_budge
                Channel.Type.Incident -> R.drawable.ptt_incident_budge
                Channel.Type.AdHocOneOnOne -> R.drawable.ptt_chat_budge
                Channel.Type.AdHoc -> R.drawable.ptt_group_budge
            }
        )
    }

    /**
     * A change event detaches and then re-attaches this fragment in two transactions, which
     * recreates its view so onViewCreated loads again; a close event pops the back stack. Other
     * events are ignored, and a null fragmentManager makes each step a no-op.
     */
    override fun onIncidentChanged(eventType: IncidentChangeRegistrar.Event, incidentId: Long, statusId: Int) {
        if (eventType == IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE) {
            fragmentManager?.beginTransaction()
                ?.detach(this)
                ?.commit()
            fragmentManager?.beginTransaction()
                ?.attach(this)
                ?.commit()
        }
        else if (eventType == IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE) {
            fragmentManager?.popBackStack()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // callState is true while this fragment is attached; onDetach sets it back to false.
        viewModel.callState.value = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            externalId = it.getString("externalId") ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container.
        binding = ChatFragmentBinding.inflate(inflater, container, false)
        channelsHelper = ReporterErrorDialog(requireContext())
        ViewCompat.setOnApplyWindowInsetsListener(
            getBinding().root, ::onApplyInsets)

        // The callback is tied to viewLifecycleOwner, so it goes away with the view. It pops the
        // child back stack first; otherwise it disables itself before calling onBackPressed again,
        // so the next handler runs instead of this one.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (childFragmentManager.backStackEntryCount > 0) {
                        childFragmentManager.popBackStack()
                    } else {
                        isEnabled = false
                        requireActivity().onBackPressed()
                    }
                }
            })
        // Registers on every view creation; the only unregister is in onDetach.
        IncidentChangeRegistrar.register(this)
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDetach() {
        // Clears the shared selection and call flag so the parent's view model does not keep this
        // channel after the chat closes.
        viewModel.callState.value = false
        viewModel.applySelection(null)
        IncidentChangeRegistrar.unregister(this)
        super.onDetach()
    }

    /**
     * The keyboard counts as visible when its bottom inset is above zero: the parent's talk bar is
     * then hidden and the send button shown, and the reverse when it closes. Bottom padding
     * follows the keyboard height, so an 800px keyboard gives 800px padding and a closed one gives
     * 0. Returning CONSUMED stops child views from getting these insets.
     */
    private fun onApplyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // get ime insets
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

        val imeVisible = ime.bottom > 0

        // hide bottom talk button views while keyboard is visible
        val channelsView = (requireParentFragment() as ChannelsFragment).view
        if (channelsView != null) {
            val bottomBarFragment = channelsView.findViewById<FragmentContainerView>(R.id.pttBottomBarFragment)
            bottomBarFragment.visibility = if (imeVisible) View.GONE else View.VISIBLE
            // Reassigned on every inset pass, and this is the only place the lateinit field is
            // set.
            channelsTalkButtonFragment = bottomBarFragment.getFragment<ChannelsTalkButtonFragment>()
            getBinding().chatTextInputContainer.sentImageView.visibility = if (imeVisible) View.VISIBLE else View.GONE
        }

        // apply window insets to view
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, ime.bottom)

        return WindowInsetsCompat.CONSUMED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // load details for a single channel
        val externalId = arguments?.getString("externalId") ?: ""
        // getLong gives 0 for a missing key, and the check uses toInt(), so any Long whose low 32
        // bits are zero also fails (4294967296L.toInt() is 0).
        val entityId = arguments?.getLong("entityId") ?: 0L
        val channelType = arguments?.getString("arg_channel_type") ?: ""
        val channel = arguments?.getParcelable<Channel>("arg_channel")
        // The selection is applied before the entity-id check, so it is set even on the error
        // path; onDetach clears it.
        viewModel.applySelection(channel)

        if (entityId.toInt() == 0) {
            // user is in bad state, show error message
            channelsHelper.showReporterAlert(
                ReporterAlert(
                    R.string.error,
                    R.string.entityIdGeneralErrorMessage,
                    R.string.ok,
                    R.string.cancel,
                    R.drawable.ic_general_error,
                    false,
                    false,
                    dismissAction = ::popBackStack
                )
            )
            return
        }

        // show the loading overlay
        val channelsFrag = parentFragment as ChannelsFragment
        // The overlay stays up until onChannelLoaded fades it out on either outcome.
        channelsFrag.showOverlayMessage(R.string.channelLoadingMessagesProgressMessage)

        viewModel.getChannelDetailsAndChatMessages(channelType, entityId, externalId).observe(
            viewLifecycleOwner, onChannelLoaded(externalId))
    }

    /**
     * The data is cast to the details-and-messages Pair without a check. On success,
     * fadeOutOverlay runs once in setupChatMessages and again here, the call is requested after
     * the screen is bound, and the members list is built last.
     */
    private fun onChannelLoaded(externalId: String): (Resource<*>) -> Unit = {
        when (it.status) {
            Resource.Status.SUCCESS -> {
                val channelAndChatDetails =
                    it.data as Pair<ChannelDetails, List<ChatMessage>>
                bindChannelDetails(channelDetails = channelAndChatDetails.first)
                setupChatMessages(
                    viewModel.storedChannelId, channelAndChatDetails)
                setupSendMessageInput(channelDetails = channelAndChatDetails.first)
                onDetailsShown(channelDetails = channelAndChatDetails.first)
                (parentFragment as ChannelsFragment).fadeOutOverlay()

                // request the call for this channel
                viewModel.requestCall(externalId)
                setupMembersList(channelDetails = channelAndChatDetails.first)
            }
            else -> {
                (parentFragment as ChannelsFragment).fadeOutOverlay()
                channelsHelper.showReporterAlert(
                    ReporterAlert(
                        R.string.error,
                        R.string.chatGeneralErrorMessage,
                        R.string.ok,
                        R.string.cancel,
                        R.drawable.ic_general_error,
                        false,
                        false,
                        dismissAction = ::popBackStackOnError
                    )
                )
            }
        }
    }

    /**
     * Has the same effect as popBackStack; it is the dismiss action of the load-failure alert.
     */
    private fun popBackStackOnError() {
        parentFragmentManager.popBackStack()
    }

    /**
     * Dismiss action of the zero entity id alert; it pops the parent fragment manager's back
     * stack.
     */
    private fun popBackStack() {
        parentFragmentManager.popBackStack()
    }
}
