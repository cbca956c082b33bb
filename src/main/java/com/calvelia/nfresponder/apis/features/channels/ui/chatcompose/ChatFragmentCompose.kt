/*
 * Shows one channel's chat as a Compose screen inside a parent fragment, whose ChannelsViewModel
 * it shares for channel lookups, updates, talk control and audio level. The fragment-scoped
 * ChatComposeViewModel holds the screen's state and is built from the groupType and entityId
 * arguments, so instances should come from newInstance. The Compose callbacks flip mute or pin
 * state locally first, then apply it through the shared view model and copy the stored channel
 * back into the screen. While the view exists, the activity window is set to resize for the
 * keyboard, and the parent's bottom bar is hidden whenever the keyboard is visible.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import com.calvelia.nfresponder.apis.features.channels.presentation.ChannelsViewModel
import com.calvelia.nfresponder.apis.features.channels.ui.channel.ChannelTabType
import com.calvelia.nfresponder.apis.features.channels.ui.channel.ChannelsFragment
import com.calvelia.nfresponder.apis.features.editgroup.ui.EditGroupActivity
import com.calvelia.nfresponder.apis.utils.resource.Resource
import kotlinx.coroutines.launch
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import com.pelberen.sdk.models.TransmissionType

class ChatFragmentCompose : Fragment() {
    /**
     * Defaults to "group" when no arguments were set; newInstance stores a normalized value here.
     */
    private val groupType: String by lazy { arguments?.getString("groupType") ?: "group" }
    /**
     * Kept as a string; every use parses it with toLongOrNull, so an empty or non-numeric value
     * either becomes 0 or skips the step.
     */
    private val entityId: String by lazy { arguments?.getString("entityId") ?: "" }

    /**
     * Koin passes groupType and entityId as parameters, so the arguments bundle must be in place
     * before this lazy property is first read.
     */
    private val chatViewModel: ChatComposeViewModel by viewModel { parametersOf(groupType, entityId) }

    /**
     * Shared with the parent fragment's instance; requireParentFragment throws if this fragment is
     * not nested in another fragment.
     */
    private val channelsViewModel: ChannelsViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    private val channel: Channel? by lazy {
        arguments?.getParcelable(ARG_CHANNEL)
    }

    /**
     * Holds the window's soft input mode from before onCreateView changed it; it stays null if
     * there was no window, and then nothing is restored.
     */
    private var savedSoftInputMode: Int? = null

    /**
     * Registered in a field initializer, so it exists before the fragment starts. RESULT_OK from
     * group editing leaves the chat; any other result reloads details, because the group may still
     * have changed.
     */
    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == Activity.RESULT_OK) {
                activity?.onBackPressed()
            } else {
                // Refresh channel details
                chatViewModel.reloadChannelDetails()
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Cleared again in onDetach, so the flag is true only while this chat is attached.
        channelsViewModel.contactsChanged.value = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 키보드 가리지 않도록 설정 (SOFT_INPUT_ADJUST_RESIZE)
        activity?.window?.let { window ->
            savedSoftInputMode = window.attributes.softInputMode
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        return ComposeView(requireContext()).apply {
            // 키보드 표시 여부에 따라 하단 바 표시 전환
            ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
                applyWindowInsets(insets)
            }
            setContent {
                ChatScreen(
                    viewModel = chatViewModel,
                    onStartTalk = { startTalk() },
                    onEndTalk = { stopTalk() },
                    onMuteSpeakerToggled = { channelDetails -> onMuteSpeakerToggled(channelDetails) },
                    onMuteNotificationsToggled = { channelDetails ->
                        onMuteNotificationsToggled(
                            channelDetails
                        )
                    },
                    onTogglePinned = { channelDetails ->
                        onPinnedToggled(channelDetails)
                    },
                    onEditGroup = { channelType, groupId ->
                        onEditGroup(channelType, groupId)
                    }
                )
            }
        }.also {
            // An entityId of "42" becomes 42L and triggers a lookup; an empty or non-numeric value
            // becomes 0 and skips it. A lookup that finds nothing passes null to setChannel.
            val entityId = entityId.toLongOrNull() ?: 0L
            if (entityId != 0L) {
                // Fetch channel details from the view model
                val channel = channelsViewModel.getChannelById(entityId)
                chatViewModel.setChannel(channel)
            }

            // Channel updates are shared, so only updates whose entityId matches this chat are
            // applied.
            channelsViewModel.channelUpdates.observe(viewLifecycleOwner) { channel ->
                val entityId = this@ChatFragmentCompose.entityId.toLongOrNull() ?: 0L
                // Example: with entityId "42", an update for channel 7 is dropped and an update
                // for channel 42 replaces the screen's channel.
                if (channel != null && channel.entityId == entityId) {
                    chatViewModel.setChannel(channel)
                }
            }
        }
    }

    private fun startTalk() {
        // No channel is passed; the talk targets whichever channel the shared view model has
        // selected, which onViewCreated sets from the arguments.
        channelsViewModel.startTalk()
    }

    private fun stopTalk() {
        channelsViewModel.stopTalk()
    }

    private fun onEditGroup(channelType: String, groupId: Long) {
        val intent = EditGroupActivity.createIntent(requireContext(), channelType, groupId)
        activityLauncher.launch(intent)
    }

    private fun onMuteSpeakerToggled(channelDetails: ChannelDetails) {
        val id = channelDetails.entityId.toLongOrNull() ?: channelDetails.entityId.toLong()
        // Optimistic update: when isMuteSpeaker is false, the screen shows true at once, before
        // the shared view model has applied it.
        val muted = chatViewModel.channelStateFlow.value.isMuteSpeaker.not()
        chatViewModel.updateMuteState(isMuteSpeaker = muted)

        // A cached channel is switched at once. Otherwise the group list is loaded first; SUCCESS
        // retries the switch, and any other status resets the screen to the cached channel, which
        // may be null.
        if (channelsViewModel.getChannelById(id) != null) {
            // The channel is in the group list
            switchSpeakerMuted(id)
        } else {
            // Fetch the group list
            channelsViewModel.getChannels(ChannelTabType.Group, false)
                .observe(viewLifecycleOwner) { resource: Resource<*> ->
                    if (resource.status == Resource.Status.SUCCESS) {
                        // Success
                        switchSpeakerMuted(id)
                    } else {
                        chatViewModel.setChannel(channelsViewModel.getChannelById(id))
                    }
                }
        }
    }

    private fun switchSpeakerMuted(id: Long) {
        // If the channel is still unknown, it returns without resyncing, so the optimistic state
        // stays. Any result status copies the stored channel back, so the stored value overrides
        // the optimistic one.
        val channel = channelsViewModel.getChannelById(id) ?: return
        channelsViewModel.switchChannelSpeakerMuted(channel).observe(
            viewLifecycleOwner
        ) { resource: Resource<*> ->
            chatViewModel.setChannel(channelsViewModel.getChannelById(id))
        }
    }

    private fun onMuteNotificationsToggled(channelDetails: ChannelDetails) {
        val id = channelDetails.entityId.toLongOrNull() ?: channelDetails.entityId.toLong()
        // Same optimistic pattern as the speaker toggle, applied to notifications.
        val muted = chatViewModel.channelStateFlow.value.isMuteNotifications.not()
        chatViewModel.updateMuteState(isMuteNotifications = muted)

        // Like the speaker toggle, this always loads the Group tab when the channel is not cached,
        // whatever groupType is.
        if (channelsViewModel.getChannelById(id) != null) {
            // The channel is in the group list
            switchNotificationsMuted(id)
        } else {
            // Fetch the group list
            channelsViewModel.getChannels(ChannelTabType.Group, false)
                .observe(viewLifecycleOwner) { resource: Resource<*> ->
                    if (resource.status == Resource.Status.SUCCESS) {
                        // Success
                        switchNotificationsMuted(id)
                    } else {
                        chatViewModel.setChannel(channelsViewModel.getChannelById(id))
                    }
                }
        }
    }

    private fun switchNotificationsMuted(id: Long) {
        // Like switchSpeakerMuted: resyncs from the stored channel on any status, and does nothing
        // if the channel is not found.
        val channel = channelsViewModel.getChannelById(id) ?: return
        channelsViewModel.switchChannelNotificationsMuted(channel).observe(
            viewLifecycleOwner
        ) { resource: Resource<*> ->
            chatViewModel.setChannel(channelsViewModel.getChannelById(id))
        }
    }

    private fun onPinnedToggled(channelDetails: ChannelDetails) {
        val id = channelDetails.entityId.toLongOrNull() ?: channelDetails.entityId.toLong()
        val pinned = chatViewModel.channelStateFlow.value.isPinned.not()
        // The pin state goes through setPinned rather than updateMuteState, but it follows the
        // same load, retry and resync flow as the mute toggles.
        chatViewModel.setPinned(pinned)

        if (channelsViewModel.getChannelById(id) != null) {
            // The channel is in the group list
            switchPinned(id)
        } else {
            // Fetch the group list
            channelsViewModel.getChannels(ChannelTabType.Group, false)
                .observe(viewLifecycleOwner) { resource: Resource<*> ->
                    if (resource.status == Resource.Status.SUCCESS) {
                        // Success
                        switchPinned(id)
                    } else {
                        chatViewModel.setChannel(channelsViewModel.getChannelById(id))
                    }
                }
        }
    }

    private fun switchPinned(id: Long) {
        val channel = channelsViewModel.getChannelById(id) ?: return
        channelsViewModel.switchChannelPinned(channel).observe(
            viewLifecycleOwner
        ) { resource: Resource<*> ->
            chatViewModel.setChannel(channelsViewModel.getChannelById(id))
        }
    }

    private fun applyWindowInsets(insets: WindowInsetsCompat): WindowInsetsCompat {
        // IME visible?
        val imeInset = insets.getInsets(WindowInsetsCompat.Type.ime())
        // The keyboard counts as visible when its bottom inset is above zero.
        val imeVisible = imeInset.bottom > 0

        (parentFragment as? ChannelsFragment)?.let { parent ->
            parent.view?.findViewById<FragmentContainerView>(R.id.pttBottomBarFragment)?.let { pttBottomBarFragment ->
                pttBottomBarFragment.visibility = if (imeVisible) View.GONE else View.VISIBLE
            }
        }

        // 그대로 시스템 인셋 전달
        return insets
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the mode saved in onCreateView, so the resize behaviour lasts only while this
        // view exists.
        activity?.window?.let { window ->
            savedSoftInputMode?.let { window.setSoftInputMode(it) }
        }
    }

    override fun onDetach() {
        // Undoes what onAttach and onViewCreated set on the shared view model, so the parent no
        // longer sees an open chat or a current channel.
        channelsViewModel.contactsChanged.value = false
        channelsViewModel.updateCurrentChannel(null)
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Selecting the channel here is what startTalk and stopTalk act on later.
        channel?.let {
            channelsViewModel.updateCurrentChannel(it)
            channelsViewModel.selectChannel(it)
        }

        // Observe channel contact events (start/end); only this chat's channel counts
        channelsViewModel.channelContactEvents.observe(viewLifecycleOwner) { (eventChannel, event) ->
            if (eventChannel.entityId != entityId.toLongOrNull()) return@observe
            // History loading begins only when a transmission is running and its type is active;
            // any other event for this channel ends it.
            val started = event.isTransmitting && TransmissionType.isActive(event.transmissionType)
            if (started) {
                chatViewModel.beginHistoryLoading()
            } else {
                chatViewModel.endHistoryLoading()
            }
        }

        // Collect audio input level for speaking animation
        viewLifecycleOwner.lifecycleScope.launch {
            channelsViewModel.progressFlow.collect { level ->
                chatViewModel.emitAudioLevel(level.toFloat())
            }
        }

        // Only a true value matters. The list for the matching tab is then reloaded, and if this
        // chat's channel is missing after a SUCCESS, the chat is popped off the back stack.
        channelsViewModel.allNotificationsMuted.observe(viewLifecycleOwner) { muted ->
            if (muted != true) return@observe
            val entityId = entityId.toLongOrNull() ?: return@observe
            // Any groupType other than "incident" is looked up on the Group tab.
            val channelType = if (groupType == "incident")
                ChannelTabType.Incident else ChannelTabType.Group
            channelsViewModel.getChannels(channelType, true).observe(viewLifecycleOwner) { resource: Resource<*> ->
                if (resource.status == Resource.Status.SUCCESS) {
                    if (channelsViewModel.getChannelById(entityId) == null) {
                        // If the channel is not in the list, we can close the chat screen
                        parentFragmentManager.popBackStack()
                    }
                }
            }
        }
    }

    companion object {
        fun newInstance(channel: Channel): ChatFragmentCompose {
            val fragment = ChatFragmentCompose()
            // Matching is case-insensitive: "Chat" becomes "adHocOneOnOne" and "ADHOC" becomes
            // "adHoc". Unknown types are kept exactly as given.
            val groupType = when (channel.channelType.lowercase()) {
                "chat", "adhoconeonone", "adhoconeononone" -> "adHocOneOnOne"
                "group" -> "group"
                "adhoc" -> "adHoc"
                "incident" -> "incident"
                else -> channel.channelType
            }
            val args = Bundle()
            args.putString("groupType", groupType)
            // Stored as a string and parsed back with toLongOrNull wherever it is used.
            args.putString("entityId", channel.entityId.toString())
            args.putParcelable(ARG_CHANNEL, channel)
            fragment.arguments = args
            return fragment
        }

        /**
         * The same key is used to write the channel in newInstance and to read it in the channel
         * property.
         */
        private const val ARG_CHANNEL = "channel"
    }
}
