/*
 * Shows the channels of one tab type in a RecyclerView and opens a channel's chat in the parent
 * fragment's chat container. The ChannelsViewModel belongs to the parent fragment, so sibling
 * lists share it. onCreate reads the tab type from the arguments. onViewCreated then builds the
 * adapter, binds the empty state and attaches the observers, in that order, because the observers
 * cast the RecyclerView's adapter to ChannelsAdapter. The list is reloaded with a forced fetch on
 * resume, when contacts change or are refreshed, when a call ends and when the edit-group screen
 * returns.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.channel

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.zenbelor.ui.MelsaDexActivity
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.presentation.ChannelsViewModel
import com.calvelia.nfresponder.apis.features.channels.ui.chatcompose.ChatFragmentCompose
import com.calvelia.nfresponder.apis.features.editgroup.ui.EditGroupActivity
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.ui.binding.ChannelsListFragmentBinding
import app.channels.adapter.ChannelsAdapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Fragment displaying a RecyclerView list of channels based on the selected tab type
class ChannelsListFragment : CustomArgsFragment() {

    // View binding object to access layout views
    private var _binding: ChannelsListFragmentBinding? = null
    /**
     * Throws a NullPointerException if it is read while _binding is null, such as before
     * onCreateView.
     */
    private val binding get() = _binding!!

    // Adapter for the channel list
    private lateinit var channelsAdapter: ChannelsAdapter

    // Type of tab shown by this list
    private var tabType: ChannelTabType = ChannelTabType.Recent

    // ViewModel shared with the parent fragment
    private val viewModel: ChannelsViewModel by viewModels(ownerProducer = { requireParentFragment() })

    // Listener that sorts channels when the back stack changes
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        // The listener is registered in onCreate, but channelsAdapter is only assigned in
        // setupRecyclerView, so this relies on the view already being built when the back stack
        // changes.
        channelsAdapter.sortChannels()
    }

    companion object {
        // Factory method to create a new instance of ChannelsListFragment with arguments
        fun newInstance(tabIndex: Int): ChannelsListFragment {
            return ChannelsListFragment().apply {
                arguments = Bundle().apply {
                    // The index is stored under "tabType" and turned back into a ChannelTabType in
                    // onCreate.
                    putInt("tabType", tabIndex)
                }
            }
        }
    }

    // Called when the fragment is first created
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restore tabType from arguments if available
        arguments?.let {
            // getInt returns 0 when the key is absent. When ChannelTabType.from gives null for an
            // index, the tab falls back to Recent.
            val tabIndex = it.getInt("tabType")
            tabType = ChannelTabType.from(tabIndex) ?: ChannelTabType.Recent
        }
        // Register a listener to sort channels when the back stack changes
        parentFragmentManager.addOnBackStackChangedListener(backStackListener)
    }

    override fun onDestroy() {
        // Removes the listener added in onCreate, so the parent's manager stops calling into this
        // fragment after it is destroyed.
        parentFragmentManager.removeOnBackStackChangedListener(backStackListener)
        super.onDestroy()
    }

    // Called to create the view hierarchy associated with the fragment
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = ChannelsListFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    // Called after the view has been created
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // contactsChanged may hold null, and only an explicit true triggers a reload.
        viewModel.contactsChanged.observe(viewLifecycleOwner) { contactsChanged ->
            if (contactsChanged == true) {
                reloadChannels()
            }
        }

        // Setup RecyclerView, adapter, and attach it to context menu
        setupRecyclerView()
        // Sets the icon and text for the current tab, while updateEmptyVisibility decides later
        // whether they are visible.
        bindEmptyState()
        registerForContextMenu(binding.recyclerView)

        // Observe changes from ViewModel
        observeViewModel()

        // Setup the "Add Group" button if this is a Group tab
        setupAddGroupButton()
    }

    // Opens the chat of the channel with the given id, retrying while the channels are reloaded
    fun openChannelByIncidentId(incidentId: Long) {
        // -1 means there is no incident to open.
        if (incidentId == -1L) {
            return
        }

        // If the parent is not a ChannelsFragment, the progress calls below are skipped.
        val parentFragment = parentFragment as? ChannelsFragment
        val channel = viewModel.getChannelById(incidentId)


        if (channel != null) {
            parentFragment?.showProgress()
            openChatFragment(channel) {
                parentFragment?.hideProgress()
            }
            return
        }

        parentFragment?.showProgress()

        // When the channel is not cached yet, this polls with forced reloads. The sequence is:
        // wait 500 ms, reload, wait 500 ms, check, then wait 1500 ms, reload, wait 500 ms, check,
        // then wait 3000 ms, reload, wait 500 ms, check. That is at most 6500 ms before progress
        // is hidden without opening anything. The coroutine is cancelled if the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val delays = listOf(500L, 1500L, 3000L)
            delay(delays[0])

            for (i in delays.indices) {
                // The empty observer only activates the returned LiveData so that the forced load
                // runs. Each pass adds another observer.
                viewModel.getChannels(tabType, true).observe(viewLifecycleOwner) { }

                delay(500)
                val foundChannel = viewModel.getChannelById(incidentId)

                if (foundChannel != null) {
                    openChatFragment(foundChannel) {
                        parentFragment?.hideProgress()
                    }
                    return@launch
                }

                // After the last attempt there is no further wait.
                if (i + 1 < delays.size) {
                    delay(delays[i + 1])
                }
            }
            parentFragment?.hideProgress()
        }
    }

    /**
     * This must run before observeViewModel and before any reload, because those cast the adapter
     * set here.
     */
    private fun setupRecyclerView() {
        val context = requireContext()

        // Use a linear layout manager for the list
        binding.recyclerView.layoutManager = LinearLayoutManager(context)

        // Create and assign the adapter
        channelsAdapter = ChannelsAdapter(
            context,           // Context for the adapter
            ::onChannelClick,  // Lambda for click event
            ::onChannelEditRequested,
            viewModel,         // ViewModel instance
            this,              // Hosting fragment
            tabType,           // Current tab type
            binding.recyclerView // RecyclerView instance
        )

        binding.recyclerView.adapter = channelsAdapter
        // Observes on this fragment's view lifecycle, so it stops with this view.
        viewModel.selectedChannelEvents.observe(viewLifecycleOwner) {
            // Any selection event redraws every row.
            channelsAdapter.notifyDataSetChanged()
        }
    }

    private fun onChannelClick(channel: Channel) {
        openChannel(channel)
    }

    private fun onChannelEditRequested(channel: Channel) {
        openEditGroup(channel)
    }

    /**
     * Opens the chat for the given channel.
     */
    fun openChannel(channel: Channel) {
        openChatFragment(channel)
    }

    /** Fetch channels for current tab */
    fun reloadChannels() {
        // force = true asks for a fresh fetch, unlike the initial request in observeViewModel. The
        // result handling matches observeViewModel.
        viewModel.getChannels(
            tabType,
            force = true
        ).observe(viewLifecycleOwner) { resources ->
            if (resources.status == Resource.Status.SUCCESS) {
                val adapter: ChannelsAdapter = binding.recyclerView.adapter as ChannelsAdapter
                // This is an unchecked cast. A null list is passed on to setChannels as is.
                val data = resources.data as List<Channel>?
                adapter.setChannels(data, true)
                updateEmptyVisibility()
            } else if (resources.status == Resource.Status.ERROR) {
                Toast.makeText(
                    context,
                    "PTT was not initialised properly, restart the app to try again",
                    Toast.LENGTH_LONG
                ).show()
                // Pops the back stack of the manager that hosts this fragment right away. The
                // status line below still runs afterwards.
                fragmentManager?.popBackStackImmediate()
            }
            // Publishes every status, including loading, to the shared ViewModel, paired with the
            // loading-message string resource.
            viewModel.resourceStatus.value = resources.status to R.string.loadingRecentChannels
        }
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // This also runs on the first display, so the list is fetched once by observeViewModel and
        // again here with force.
        reloadChannels()
    }

    private fun bindEmptyState() {
        binding.emptyStateIcon.setImageResource(tabType.emptyIconRes)
        binding.emptyStateText.setText(getString(tabType.emptyStringRes))
    }

    private fun updateEmptyVisibility() {
        // Reads the adapter's list after setChannels, so the empty state follows the data just
        // received.
        val isEmpty = channelsAdapter.channels.isEmpty()
        binding.emptyStateContainer.visibility = if (isEmpty) View.VISIBLE else View.GONE
        binding.recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    private fun openChatFragment(channel: Channel, onRendered: (() -> Unit)? = null) {
        // Any chat already on the stack is popped together with its entry. That keeps at most one
        // "ChatFragmentTag" chat on the back stack. The pop is queued before the replace below, so
        // they run in that order.
        val existingFragment = parentFragmentManager.findFragmentByTag("ChatFragmentTag")
        if (existingFragment is ChatFragmentCompose) {
            parentFragmentManager.popBackStack(
                "ChatFragmentTag",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }

        // Shows the container in the parent's view and raises it above the list so the chat covers
        // it.
        parentFragment?.view?.findViewById<View>(R.id.chatFragmentContainer)?.let { container ->
            container.visibility = View.VISIBLE
            container.bringToFront()
        }

        parentFragmentManager.beginTransaction()
            .replace(
                R.id.chatFragmentContainer,
                ChatFragmentCompose.newInstance(channel),
                "ChatFragmentTag"
            )
            .addToBackStack("ChatFragmentTag")
            .commit()

        // Only when a callback is given are the pending pop and replace run now. This lets
        // onRendered (for example, hiding progress) happen after the chat is attached. Otherwise
        // the commit stays asynchronous.
        if (onRendered != null) {
            parentFragmentManager.executePendingTransactions()
            onRendered()
        }
    }

    private fun setupAddGroupButton() {
        // Only the Group tab shows the add button. Every other tab hides it.
        if (tabType == ChannelTabType.Group) {
            binding.fabAdHoc.show()
            binding.fabAdHoc.setOnClickListener {
                val intent = MelsaDexActivity.createIntent(requireContext())
                melsaDexLauncher.launch(intent)
            }
        } else {
            binding.fabAdHoc.hide()
        }
    }

    private fun observeViewModel() {
        viewModel.getChannels(
            tabType
        ).observe(viewLifecycleOwner) { resources ->
            if (resources.status == Resource.Status.SUCCESS) {
                val adapter: ChannelsAdapter = binding.recyclerView.adapter as ChannelsAdapter
                val data = resources.data as List<Channel>?
                adapter.setChannels(data, true)
                updateEmptyVisibility()
            } else if (resources.status == Resource.Status.ERROR) {
                Toast.makeText(
                    context,
                    "PTT was not initialised properly, restart the app to try again",
                    Toast.LENGTH_LONG
                ).show()
                fragmentManager?.popBackStackImmediate()
            }
            viewModel.resourceStatus.value = resources.status to R.string.loadingRecentChannels
        }


        viewModel.callState.observe(viewLifecycleOwner) { state ->
            if (state == false) {
                reloadChannels()
            }
        }


        // The muted value is not used. Each row instead copies isMuteSpeaker from the ViewModel's
        // copy of that channel and keeps its own value when the ViewModel has no such channel.
        viewModel.allSpeakerMuted.observe(viewLifecycleOwner) { muted ->
            val adapter = binding.recyclerView.adapter as ChannelsAdapter
            adapter.channels.forEachIndexed { index, channel ->
                val freshChannel = viewModel.getChannelById(channel.entityId)
                channel.isMuteSpeaker = freshChannel?.isMuteSpeaker ?: channel.isMuteSpeaker
                adapter.notifyItemChanged(index)
            }
        }


        // Update notification muted state for all channels
        viewModel.allNotificationsMuted.observe(viewLifecycleOwner) { muted ->
            val adapter = binding.recyclerView.adapter as ChannelsAdapter
            // Unlike the speaker case, every row takes the event's value directly.
            adapter.channels.forEachIndexed { index, channel ->
                channel.isMuteNotifications = muted
                adapter.notifyItemChanged(index)
            }
        }

        // Observe individual channel state changes
        viewModel.channelContactEvents.observe(viewLifecycleOwner) { (channel, state) ->
            channelsAdapter.refreshChannel(channel to state)
        }

        // Observe last message changes for any channel
        viewModel.lastMessageEvents.observe(viewLifecycleOwner) { (channel, message) ->
            channelsAdapter.updateChannelLastMessage(channel to message)
        }

        // Reload channels whenever contacts are refreshed
        viewModel.contactsRefreshed.observe(viewLifecycleOwner) {
            // Every refresh event reloads, whatever value it carries.
            reloadChannels()
        }
    }

    // Launcher for Ad Hoc Group Activity
    private val melsaDexLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val newChannel = result.data?.getParcelableExtra<Channel>("RESULT_CHANNEL")
            newChannel?.let { openChatFragment(it) }
        }
    }

    /**
     * Reloads whatever the result code is, so edits or cancellations both refresh the list.
     */
    private val editGroupLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        reloadChannels()
    }

    private fun openEditGroup(channel: Channel) {
        // The edit screen is identified by the channel's type and its entityId.
        val intent = EditGroupActivity.createIntent(requireActivity(), channel.channelType, channel.entityId)
        editGroupLauncher.launch(intent)
    }

}
