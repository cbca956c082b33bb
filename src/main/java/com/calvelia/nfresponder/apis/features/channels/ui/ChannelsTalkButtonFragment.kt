/*
 * Drives a push-to-talk panel: a talk button, a bar for the selected channel, two mute toggles and
 * a banner naming who is transmitting on which channel. All state comes from a ChannelsViewModel
 * shared with the parent fragment, whose LiveData streams are observed and turned into view
 * updates. The selectedChannel field is the reference point for the talk button: selection, pin,
 * mute and transmission events all re-derive its image, enabled flag and alpha from it. The
 * contactNames cache carries resolved speaker names across transmission events. Touch events on
 * the talk button call startTalk and stopTalk on the view model.
 */
package com.calvelia.nfresponder.apis.features.channels.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.ui.binding.ChannelsTalkButtonBinding
import com.skyfishjy.library.RippleBackground
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.model.LastMessage
import com.calvelia.nfresponder.apis.features.channels.presentation.ChannelsViewModel
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.calvelia.nfresponder.apis.utils.resource.Resource.Status
import com.pelberen.sdk.models.TransmissionType
import app.incident.ReporterAlert
import app.transmission.events.ContactTransmissionChangeEvent
import util2.resolve

class ChannelsTalkButtonFragment : CustomArgsFragment() {


    companion object {}

    private var binding: ChannelsTalkButtonBinding? = null
    /**
     * Scoped to the parent fragment, so this fragment and its siblings share one view model; it
     * must be hosted inside another fragment or requireParentFragment throws.
     */
    private val viewModel: ChannelsViewModel by viewModels({ requireParentFragment() })
    private lateinit var holder: Holder
    /**
     * Channel the talk button reflects; null means no channel is selected, and the transmission
     * handler then falls back to an enabled button.
     */
    private var selectedChannel : Channel? = null

    /**
     * Used both as an instance for showing error alerts and through its companion for
     * isTransmissionUnavailable checks.
     */
    private lateinit var channelsHelper: ReporterErrorDialog

    // Last known display names by contact id and alternate id
    private val contactNames = mutableMapOf<String, String>()

    /**
     * Holds the running banner animation so a new message or a transmission event can cancel it
     * before changing the banner.
     */
    private var fadeAnimatorSet: AnimatorSet? = null

    /**
     * The binding and Holder are built before setupViews runs, because the listeners and observers
     * set up there reach the views through holder.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = ChannelsTalkButtonBinding.inflate(inflater, container, false)
        holder = Holder(getBinding().root)

        channelsHelper = ReporterErrorDialog(requireContext())


        setupViews()

        return getBinding().root
    }

    /**
     * Throws if called before onCreateView assigns binding.
     */
    private fun getBinding(): ChannelsTalkButtonBinding = binding!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each of these observers is bound to the view lifecycle, so updates stop once the view is
        // destroyed.
        viewModel.resourceStatus.observe(viewLifecycleOwner) {
            onSpeakerStatus(it)
        }
        viewModel.selectedChannelEvents.observe(viewLifecycleOwner) {
            updateSelectedChannel(it)
        }
        viewModel.channelContactEvents.observe(viewLifecycleOwner) {
            updateTransmissionState(it)
        }
        viewModel.lastMessageEvents.observe(viewLifecycleOwner) {
            // Only text messages reach the banner; other last-message kinds are ignored here.
            if (it.second.isText()) updateLastMessage(it)
        }

        // During a call the mute buttons become INVISIBLE and keep their layout space, while the
        // channel info bar is GONE and collapses.
        viewModel.callState.observe(viewLifecycleOwner) { state ->
            val buttonVisibility = if (state) View.INVISIBLE else View.VISIBLE
            getBinding().pttMuteSpeakerImageButton.visibility = buttonVisibility
            getBinding().pttMuteNotificationsImageButton.visibility = buttonVisibility
            getBinding().pttBottomChannelInfoContainer.visibility =
                if (state) View.GONE else View.VISIBLE
        }
        // The pinned channel's own object is passed on, so its mute flag decides the button only
        // when its externalId matches the selected one.
        viewModel.pinnedChannelEvents.observe(viewLifecycleOwner) { channel ->
            val selected = selectedChannel
            if (selected != null && selected.externalId == channel.externalId) {
                updatePttButton(channel)
            }
        }
        // Re-evaluates using the stored selectedChannel, so the result depends on that object's
        // isMuteSpeaker value.
        viewModel.allSpeakerMuted.observe(viewLifecycleOwner) {
            selectedChannel?.let { updatePttButton(it) }
        }
    }

    /**
     * Fills the members count from a formatted string resource; updateSelectedChannel calls this,
     * and it can also be called from outside.
     */
    fun setMembersCount(membersCount: Int) {
        holder.channelMembersCountTextView.text = resolve(R.string.channelMembersCount, membersCount)
    }

    private fun setupViews() {

        observeNotificationState()
        observeMuteStates()
        setClickListeners()

        // Returning true consumes the gesture, so a press starts talking and a release or cancel
        // stops it, with the ripple shown only while held. Android does not call a touch listener
        // on a disabled view, which is how the dimmed states block talking.
        holder.pttImageButton.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    holder.pttButtonRippleBackground.startRippleAnimation()
                    holder.pttButtonRippleBackground.visibility = View.VISIBLE
                    viewModel.startTalk()
                    true
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_SCROLL, MotionEvent.ACTION_UP -> {
                    holder.pttButtonRippleBackground.stopRippleAnimation()
                    holder.pttButtonRippleBackground.visibility = View.INVISIBLE
                    viewModel.stopTalk()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Both observers refresh their icon from the view model's current mute flags whenever
     * resourceStatus reports SUCCESS, which the mute-speaker click handler posts once its request
     * finishes.
     */
    private fun observeNotificationState() {
        viewModel.resourceStatus.observe(viewLifecycleOwner) {
            if (it.first == Status.SUCCESS) {
                val notificationResource =
                    if (viewModel.isNotificationsMuted) R.drawable.ic_ptt_notifications_off else R.drawable.ic_ptt_notifications
                holder.pttMuteNotificationsImageButton.setImageResource(notificationResource)
            }

        }
        viewModel.resourceStatus.observe(viewLifecycleOwner) {
            if (it.first == Status.SUCCESS) {
                val speakerResource =
                    if (viewModel.isSpeakerMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up
                holder.pttMuteSpeakerImageButton.setImageResource(speakerResource)
            }
        }
    }

    /**
     * These per-channel mute streams set the icons directly from the emitted flag, without waiting
     * for a status change.
     */
    private fun observeMuteStates() {
        viewModel.channelSpeakerMuted.observe(viewLifecycleOwner) { isMuted ->
            val speakerResource = if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up
            holder.pttMuteSpeakerImageButton.setImageResource(speakerResource)
        }

        viewModel.channelNotificationsMuted.observe(viewLifecycleOwner) { isMuted ->
            val notificationResource =
                if (isMuted) R.drawable.ic_ptt_notifications_off else R.drawable.ic_ptt_notifications
            holder.pttMuteNotificationsImageButton.setImageResource(notificationResource)
        }
    }

    /**
     * Each toggle reads the current flag, requests the opposite for all channels and observes the
     * returned LiveData for the outcome.
     */
    private fun setClickListeners() {
        holder.pttMuteSpeakerImageButton.setOnClickListener {
            viewModel.resourceStatus.value =
                Pair(Status.LOADING, R.string.channelsMuteProgressMessage)
            holder.pttMuteSpeakerImageButton.isClickable = false
            val isMuted = viewModel.isSpeakerMuted
            // Replaces the status just posted, so the progress message matches the direction:
            // unmute text when currently muted, mute text otherwise.
            viewModel.resourceStatus.value =
                Pair(
                    Status.LOADING,
                    if (isMuted) R.string.channelsUnmuteProgressMessage else R.string.channelsMuteProgressMessage
                )

            viewModel.setAllChannelsSpeakerMuted(!isMuted).observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                        // This inner value is read after the request and shadows the flag captured
                        // at the click, so on success the icon follows the new state.
                        val isMuted = viewModel.isSpeakerMuted
                        val imageSource =
                            if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up
                        holder.pttMuteSpeakerImageButton.setImageResource(imageSource)
                        holder.pttMuteSpeakerImageButton.isClickable = true
                    }
                    else -> {
                        // The error text and the restored icon both use the flag captured before
                        // the request, for example a failed unmute leaves the muted icon in place.
                        channelsHelper.showReporterAlert(
                            ReporterAlert(
                                R.string.error,
                                if (isMuted) R.string.channelSpeakerMuteError else R.string.channelSpeakerUnMuteError,
                                R.string.ok,
                                R.string.cancel,
                                R.drawable.ic_general_error,
                                false,
                                false
                            )
                        )

                        // On failure the icon is restored to the earlier state.
                        holder.pttMuteSpeakerImageButton.setImageResource(
                            if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up
                        )
                        holder.pttMuteSpeakerImageButton.isClickable = true
                    }
                }
                // Posting the final status wakes the resourceStatus observers, which on SUCCESS
                // redraw the speaker icon once more from the view model.
                viewModel.resourceStatus.value = Pair(it.status, R.string.channelsMuteProgressMessage)
            })
        }

        holder.pttMuteNotificationsImageButton.setOnClickListener {
            val isMuted = viewModel.isNotificationsMuted
            viewModel.setAllChannelsNotificationMuted(!isMuted).observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                        // The success data is cast to Boolean, so the request must deliver the new
                        // mute flag as its data or the cast throws.
                        val isMuted = it.data as Boolean
                        val imageSource =
                            if (isMuted) R.drawable.ic_ptt_notifications_off else R.drawable.ic_ptt_notifications
                        holder.pttMuteNotificationsImageButton.setImageResource(imageSource)
                    }
                    else -> {
                        channelsHelper.showReporterAlert(
                            ReporterAlert(
                                R.string.error,
                                if (isMuted) R.string.channelNotificationMuteError else R.string.channelNotificationSpeakerUnMuteError,
                                R.string.ok,
                                R.string.cancel,
                                R.drawable.ic_general_error,
                                false,
                                false
                            )
                        )

                        // On failure the icon is set to the unmuted image whatever the earlier
                        // state was.
                        holder.pttMuteNotificationsImageButton.setImageResource(R.drawable.ic_ptt_notifications)
                    }
                }
            })
        }
    }

    /**
     * A muted-speaker channel gets the crossed-out mic, disabled and at half alpha; otherwise the
     * normal mic, enabled and opaque.
     */
    private fun updatePttButton(channel: Channel){
        if (channel.isMuteSpeaker) {
            holder.pttImageButton.apply {
                setImageResource(R.drawable.ic_ptt_mic_off)
                this.isEnabled = false
                alpha = 0.5f
            }
        } else {
            holder.pttImageButton.apply {
                setImageResource(R.drawable.ic_ptt_mic)
                this.isEnabled = true
                alpha = 1f
            }
        }
    }
    /**
     * Same SUCCESS-driven refresh as the speaker observer in observeNotificationState, registered
     * separately from onViewCreated.
     */
    private fun onSpeakerStatus(pair: Pair<Resource.Status, Int>) {
        if (pair.first == Status.SUCCESS) {
            val imageResource =
                if (viewModel.isSpeakerMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up
            holder.pttMuteSpeakerImageButton.setImageResource(imageResource)
        }
    }

    /**
     * Null clears the bar and disables the talk button; a channel fills the bar, becomes
     * selectedChannel and then sets the button from its mute flag.
     */
    private fun updateSelectedChannel(it: Channel?) {
        if (it == null) {
            holder.channelNameTextView.text = resolve(R.string.channelDeselectedHint)

            holder.channelNameImageView.setImageDrawable(null)
            holder.channelActiveImageView.setImageDrawable(null)
            holder.channelMembersCountTextView.text = ""

            selectedChannel = null
            holder.pttImageButton.apply {
                setImageResource(R.drawable.ic_ptt_mic_off)
                this.isEnabled = false
                alpha = 0.5f
            }
        } else {
            holder.channelNameTextView.text = it.channelName
            holder.channelNameImageView.setImageResource(
                when (it.type) {
                    Channel.Type.Group -> R.drawable.ic_channel_group_small
                    Channel.Type.Incident -> R.drawable.ic_channel_incident_small
                    Channel.Type.Chat -> R.drawable.ic_channel_chat_small
                    Channel.Type.AdHocOneOnOne -> R.drawable.ic_channel_chat_small
                    Channel.Type.AdHoc -> R.drawable.ic_channel_group_small
                }
            )
            // The white tint stays on the image view for later channels; the null branch removes
            // the drawable instead.
            holder.channelNameImageView.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white))
            holder.channelActiveImageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_channel_active, null))
            setMembersCount(it.membersCount)
            selectedChannel = it

            updatePttButton(it)
        }
    }
    /**
     * Shows the banner for a text message, then starts the fade that hides it again.
     */
    private fun updateLastMessage(it: Pair<Channel, LastMessage>) {
        getBinding().incomingTransmissionContainer.visibility = View.VISIBLE

        var formatedNumber: CharSequence? = it.second.getUser()?.userDisplayName

        // A blank name or one containing "undefined" in any case is replaced: with an external id
        // the view model's display name or the undefined-contact resource is used, and only
        // without one does the user name or the literal fallback apply.
        if (formatedNumber.isNullOrEmpty() || formatedNumber.contains("undefined", true)) {
            formatedNumber = it.second.getExternalUserId()?.let { externalId ->
                viewModel.getDisplayName(externalId) ?: resolve(requireContext(), R.string.undefinedContact)
            }

            if (formatedNumber == null) {
                formatedNumber = it.second.getUser()?.userName ?: "Undefined contact"
            }
        }

        getBinding().activeContactTextView.text = formatedNumber

        getBinding().activeContactImageView.setImageResource(R.drawable.ic_channel_chat_small)

        getBinding().activeChannelImageView.setImageResource(
            when (it.first.type) {
                Channel.Type.Group -> R.drawable.ic_channel_group_small
                Channel.Type.Incident -> R.drawable.ic_channel_incident_small
                Channel.Type.Chat -> R.drawable.ic_channel_chat_small
                Channel.Type.AdHocOneOnOne -> R.drawable.ic_channel_chat_small
                Channel.Type.AdHoc -> R.drawable.ic_channel_group_small
            }
        )
        getBinding().activeChannelTextView.text = it.first.channelName

        startFadeAnimation()
    }
    /**
     * Busy-audio events are dropped before any view changes.
     */
    private fun updateTransmissionState(it: Pair<Channel, ContactTransmissionChangeEvent>) {
        if (it.second.transmissionType == TransmissionType.BusyAudio) {
            return
        }
        // Stopping a running fade and forcing alpha to 1 keeps a live transmission from being
        // hidden by a message animation.
        fadeAnimatorSet?.cancel()
        getBinding().incomingTransmissionContainer.apply {
            alpha = 1.0f
            // The banner shows only while someone is transmitting with a type other than None.
            visibility = if (it.second.isTransmitting && it.second.transmissionType != TransmissionType.None) View.VISIBLE else View.GONE
        }

        // With a current channel in the view model the externalIds decide; only when it is null
        // does the event channel's isSelected flag apply.
        val isSameChannel =
            viewModel.currentChannel?.let { _ ->
                viewModel.currentChannel?.externalId == it.first.externalId
            } ?: it.first.isSelected

        // Talking is blocked only when someone transmits on the same channel; otherwise the button
        // goes back to the selected channel's mute state, or to enabled when nothing is selected.
        if (ReporterErrorDialog.isTransmissionUnavailable(it.second) || !isSameChannel) {
            selectedChannel?.let {
                updatePttButton(selectedChannel!!)
            } ?: run {
                getBinding().pttImageButton.apply {
                    setImageResource(R.drawable.ic_ptt_mic)
                    alpha = 1f
                    this.isEnabled = true
                }
            }
        } else {
            getBinding().pttImageButton.apply {
                setImageResource(R.drawable.ic_ptt_mic_off)
                alpha = 0.5f
                this.isEnabled = false
            }
        }

        // The speaker name is resolved in steps, each taken only while the name is still blank or
        // contains "undefined": event display name, alternate id lookup, contact id lookup,
        // alternate id again, then the contactNames cache.
        if (!ReporterErrorDialog.isTransmissionUnavailable(it.second)) {
            val contactId = it.second.contactId
            val contactAlternateId = it.second.activeContactId
            var formatedNumber: CharSequence? = it.second.activeContactDisplayName

            if (formatedNumber.isNullOrEmpty() || formatedNumber.contains(
                    "undefined",
                    true
                )
            ) {
                // With a null alternate id this sets the name to null, which the next check treats
                // as unresolved.
                formatedNumber = contactAlternateId?.let { altId -> viewModel.getDisplayName(altId) }
            }

            if (formatedNumber.isNullOrEmpty() || formatedNumber.contains("undefined", true)){
                if (contactId != null) {
                    formatedNumber = viewModel.getDisplayName(contactId)
                }

                if (contactId == null || formatedNumber == null) {
                    formatedNumber = contactAlternateId?.let { altId ->
                        viewModel.getDisplayName(altId)
                    }
                }
            }

            // Cached names cover events that carry no usable name: if contact "c1" was once shown
            // as "Dispatch", a later event for "c1" with no name and failing lookups still shows
            // "Dispatch".
            if (formatedNumber.isNullOrEmpty() || formatedNumber.contains("undefined", true)){
                val name = contactId?.let { id -> contactNames[id] }
                    ?: contactAlternateId?.let { altId -> contactNames[altId] }

                formatedNumber = name
            }

            if (formatedNumber.isNullOrEmpty() || formatedNumber.contains(
                    "undefined",
                    true
                )
            ) {
                // The placeholder is never cached; a real name is stored under both ids so either
                // one finds it later.
                formatedNumber = resolve(requireContext(), R.string.undefinedContact)
            } else {
                if (contactId != null) {
                    contactNames[contactId] = formatedNumber.toString()
                }
                if (contactAlternateId != null) {
                    contactNames[contactAlternateId] = formatedNumber.toString()
                }
            }

            getBinding().activeContactTextView.text = formatedNumber
        }

        // The contact icon shows whether the speaker is muted on this channel.
        val imageResource = if (it.second.isMuted) R.drawable.ic_volume_off
        else R.drawable.ic_volume_up

        getBinding().activeContactImageView.setImageResource(imageResource)

        getBinding().activeChannelImageView.setImageResource(
            when (it.first.type) {
                Channel.Type.Group -> R.drawable.ic_channel_group_small
                Channel.Type.Incident -> R.drawable.ic_channel_incident_small
                Channel.Type.Chat -> R.drawable.ic_channel_chat_small
                Channel.Type.AdHocOneOnOne -> R.drawable.ic_channel_chat_small
                Channel.Type.AdHoc -> R.drawable.ic_channel_group_small
            }
        )

        getBinding().activeChannelTextView.text = it.first.channelName
    }

    /**
     * Fades the banner in over 500 ms, then after a 2000 ms delay animates its visibility from
     * VISIBLE to GONE, played in sequence.
     */
    private fun startFadeAnimation() {
        val fadeInAnimator = ObjectAnimator.ofFloat(
            getBinding().incomingTransmissionContainer,
            "alpha",
            0.0f,
            1.0f
        )
        fadeInAnimator.duration = 500
        fadeInAnimator.interpolator = AccelerateDecelerateInterpolator()

        val fadeOutAnimator = ObjectAnimator.ofInt(
            getBinding().incomingTransmissionContainer,
            "visibility",
            View.VISIBLE, View.GONE
        )
        fadeOutAnimator.duration = 500
        fadeOutAnimator.interpolator = AccelerateDecelerateInterpolator()
        fadeOutAnimator.setStartDelay(2000)

        // Cancelling the previous set lets a new message restart the cycle instead of an older
        // fade hiding the new banner.
        fadeAnimatorSet?.cancel()
        val animatorSet = AnimatorSet()
        fadeAnimatorSet = animatorSet
        animatorSet.playSequentially(fadeInAnimator, fadeOutAnimator)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animatorSet.start()
    }

    /**
     * Caches the channel bar and button views found once under the binding root so handlers do not
     * repeat findViewById lookups.
     */
    private data class Holder(
        val pttImageButton: ImageButton,
        val pttButtonRippleBackground: RippleBackground,
        val pttMuteSpeakerImageButton: ImageButton,
        val pttMuteNotificationsImageButton: ImageButton,
        val channelNameTextView: TextView,
        val channelNameImageView: ImageView,
        val channelMembersCountTextView: TextView,
        val channelActiveImageView: ImageView,
    ) {
        constructor(parent: View) : this(
            parent.findViewById(R.id.pttImageButton),
            parent.findViewById(R.id.pttButtonRippleBackground),
            parent.findViewById(R.id.pttMuteSpeakerImageButton),
            parent.findViewById(R.id.pttMuteNotificationsImageButton),
            parent.findViewById(R.id.channelNameTextView),
            parent.findViewById(R.id.channelNameImageView),
            parent.findViewById(R.id.channelMembersCountTextView),
            parent.findViewById(R.id.channelActiveImageView)
        )
    }
}
