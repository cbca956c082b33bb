/*
 * Shows the user's received or sent messages in a list, with a search box, a per-mode kind filter,
 * a per-message menu and child screens for reading and composing. The screen is set up once per
 * view, and every list refresh goes through fetchMessages. fetchMessages shows the model's cached
 * messages first, then replaces them with the result of a query run on the fragment's
 * ManagedScope, unless the mode changed meanwhile. listMode, searching, currentSearchTerm and busy
 * are shared by the click handlers, the search watcher and the push listener, and they decide
 * which data reaches the adapter. Child fragments hide the headers through a lifecycle observer,
 * which restores the header mode when the child is destroyed.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushListener
import com.calvelia.nfresponder.apis.model.pushnotifications.PushDispatcher
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.Message2
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageState
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessagesListMode
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.model.MessagesModel
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.coroutines.cancelIfActive
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import app.concurrency.ManagedScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import messaging.findByUserId
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import util2.StringResolver
import app.time2.TimeUtil
import app.dimens.ActivityHelper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hosts the message list together with its search block, and opens
 * @see MessageComposerFragment and @see MessageReaderFragment as child fragments.
 */
class MessageFrameFragment : CustomArgsFragment(), KoinComponent {
    /**
     * Pairs a checkbox of the filter dialog with the message kind it stands for; the dialog reads
     * and writes the filter only through this table.
     */
    data class MessageKindFilterCheckbox(val checkboxId: Int, val associatedKind: AppMessageKind)

    private val notifications: NotificationsWrapper by inject()
    /**
     * Order and contents drive both showKindFilterDialog and applyKindFilter, so a kind missing
     * here can be neither shown nor selected.
     */
    private val kindFilters : List<MessageKindFilterCheckbox> = listOf(
        MessageKindFilterCheckbox(R.id.messagesKindFilterSimple, AppMessageKind.MESSAGE),
        MessageKindFilterCheckbox(R.id.messagesKindFilterMultipleQuestion, AppMessageKind.MULTIPLE_CHOICE),
        MessageKindFilterCheckbox(R.id.messagesKindFilterOpenEnded, AppMessageKind.OPEN_ENDED)
    )
    /**
     * Set in onCreateView and then used by setupSearchBlock and the child observers; touching it
     * before the view exists throws.
     */
    private lateinit var holder: ScreenViews
    private var messagesModel: MessagesModel? = null
    /**
     * Null means the one-time screen setup has not run for the current view; setupScreen sets
     * INBOX on first use and onDestroyView resets it to null.
     */
    private var listMode: MessagesListMode? = null
    private var sentButton: View? = null
    private var receivedButton: View? = null
    private lateinit var coroutine: ManagedScope
    /**
     * Id of a message to open on arrival; onCreateView sets it from the arguments, and openMessage
     * sets it to -1 so it is opened only once.
     */
    private var initialMessageId: Long = 0
    /**
     * True while the search block is in search mode; modeFilterFor then drops the kind filter and
     * menu actions refresh from the server.
     */
    private var searching = false
    /**
     * Set at once by showBusy, unlike the spinner, so the menu handlers can refuse new actions
     * while one is running.
     */
    private var busy = false

    private val listAdapter = MessageListAdapter()
    private val pushListener = OnMessagePush()
    private var currentSearchTerm: String = ""

    /**
     * Set by switchListMode when a mode change is asked for while the fragment is hidden.
     */
    private val pendingRefresh = AtomicBoolean(false)

    /**
     * The pre-search step waits one second only for terms longer than three characters; since each
     * keystroke cancels the pending job, typing "abcd" quickly searches once, a second after the
     * last key.
     */
    private val searchBoxListener: OnSearchTermChangedListener = OnSearchTermChangedListener(
        this::searchMessagesByTerm,
        { term: String -> if (term.length > 3) delay(1000) }
    )

    /**
     * Reads the initial message id with -1 as the "none" value, builds the model, view holder and
     * coroutine scope, and sets up the screen before the listener is registered.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        initialMessageId = arguments?.getLong("TestMessageIdExtra", -1L) ?: -1L
        messagesModel = MessagesModel()

        val view = inflater.inflate(R.layout.message_screen_layout, container, false)!!

        holder = ScreenViews(view)

        // The scope is created per view and cancelled in onDestroyView; list queries and menu
        // actions run their work through it.
        val config = ManagedScope.createConfig(2, "Messages")
        coroutine = ManagedScope(config)

        setupScreen(view)

        // The dispatcher is looked up in the registry by name; the same lookup in onDestroyView
        // removes this listener, so the two calls must stay paired.
        val registrar = CallbackRegistry.getInstance()
            .getOrCreate("PushNotificationRegistrar", PushDispatcher::class.java)
        (registrar as PushDispatcher).register("GenericPn", pushListener)

        currentSearchTerm = ""

        // The adapter calls this for a row's "more" button with the row's message and the button
        // as the popup anchor.
        listAdapter.moreClickListener = this::onMoreButtonClickedFor

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The check is needed because onDestroyView can run for a view whose onCreateView did not
        // reach the scope creation.
        if (this::coroutine.isInitialized) coroutine.cancel()

        // The push listener registered in onCreateView is unregistered with its view.
        (CallbackRegistry.getInstance()
            .getOrCreate("PushNotificationRegistrar", PushDispatcher::class.java) as PushDispatcher).unregister("GenericPn", pushListener)

        // The next view needs the one-time setup again.
        listMode = null
    }

    /**
     * Opens the initial message first, then runs setupScreen, which only re-applies the current
     * mode once the one-time setup has run.
     */
    override fun onResume() {
        super.onResume()

        reopenInitialMessage()
        setupScreen(view)
    }

    /**
     * Returns true once the reader is scheduled; it returns false when the model or activity is
     * missing, and any exception while building the reader also gives false.
     */
    private fun openMessage(message: Message2): Boolean {
        var r = false
        try {
            val model = messagesModel ?: return false
            val ac = getActivity() ?: return false
            // The reader gets the shared model and the current mode, so actions inside it act on
            // the same cache the list shows.
            val frag = MessageReaderFragment().setModel(model).setMessage(message)
                .setMode(listMode ?: MessagesListMode.NONE)
            val b = Bundle()
            // Sent messages open read-only; inbox messages can be answered.
            b.putBoolean("ReadOnly", listMode == MessagesListMode.OUTBOX)
            frag.setArguments(b)
            val lcl = frag.lifecycle
            // When the reader is destroyed, the search block goes back to header mode, which also
            // restores the kind filter and refreshes the list.
            val obsrv = ChildFragmentTitleObserver(holder) {
                setupSearchBlock(
                    view,
                    false,
                    false
                )
            }
            lcl.addObserver(obsrv)
            // The overlay is shown right away so the reader appears above the list without the
            // list showing through during the delay.
            val ov = view?.findViewById<View>(R.id.messageReaderContainerOverlay)
            ov?.setVisibility(View.VISIBLE)
            // The 300 ms pause gives the keyboard time to close; isActive is checked again
            // afterwards because the fragment may have gone in the meantime.
            launchOnMain {
                ActivityHelper.hideKeyboard(ac)
                delay(300)
                if (isActive()) {
                    childFragmentManager.beginTransaction()
                        .add(R.id.messageReaderContainerOverlay, frag, "MessageReaderFragment")
                        .addToBackStack("MESSAGES_READER").commit()
                }
            }
            // The system notification for the initial message is cancelled and the id cleared, so
            // reopenInitialMessage does not open it again on the next resume.
            notifications.cancelMessage(initialMessageId)
            initialMessageId = -1
            r = true
        } catch (e: Exception) {
        }
        return r
    }


    /**
     * Runs the pre-search step and then the search for the current text of the search box after
     * each change; a pending search is cancelled when the text changes again.
     */
    internal inner class OnSearchTermChangedListener(
        val searchMessagesByTerm: suspend (term: String) -> Unit,
        val preSearch: suspend (term: String) -> Unit
    ) : TextWatcher {
        /**
         * Only the latest search job is kept, so a result from an older term cannot overwrite the
         * list after the text changed.
         */
        private var searchJob: Job? = null

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            searchJob?.cancelIfActive()
            // The text is read inside the job, after the launch, so the term is the box content at
            // the time the job runs.
            searchJob = launchOnMain {
                val term = s.toString()

                preSearch(term)

                searchMessagesByTerm(term)
            }
        }
    }

    /**
     * Terms shorter than three characters only filter the cached list; longer ones also query the
     * model. For example "ab" is matched locally, while "abc" also runs a full query.
     */
    private suspend fun searchMessagesByTerm(term: String) {
        // A hidden fragment skips the search; currentSearchTerm then keeps its older value.
        if (!isVisible) return

        val ac = getActivity()

        fetchMessages(ac, listAdapter, listMode, term, term.length < 3)

        // Stored after the fetch, so later refreshes from other paths reuse the same term.
        currentSearchTerm = term
    }


    /**
     * The flag changes at once, but the spinner and the adapter's busy state are updated on the
     * main thread, and only while the fragment is visible and has a view.
     */
    private fun showBusy(busy: Boolean) {
        this.busy = busy

        lifecycleScope.launch(Dispatchers.Main) {
            if (!isVisible) return@launch
            val rootView = view ?: return@launch
            val progress = rootView.findViewById<ProgressBar>(R.id.messageListSpinner) ?: return@launch

            progress.visibility = if(busy) View.VISIBLE else View.GONE
            progress.isIndeterminate = busy

            listAdapter.busy = busy
        }
    }

    /**
     * Returns without change when the mode is already current; otherwise it recolours the two tab
     * buttons, enables the kind filter only for INBOX, and launches a refresh for the new mode.
     */
    private fun switchListMode(newMode: MessagesListMode) {
        val ac = getActivity() ?: return

        if (newMode == listMode) return

        // When hidden, the mode and the buttons stay unchanged and only pendingRefresh is set.
        if (!isVisible) {
            pendingRefresh.set(true)
            return
        }

        val view = view
        val filterBtn = view?.findViewById<View?>(R.id.messageFilterButton)

        val white = ContextCompat.getColor(ac, R.color.white)
        val dark = ContextCompat.getColor(ac, R.color.brownish_grey)
        val midgreen = ContextCompat.getColor(ac, R.color.tealish)

        // Modes other than INBOX and OUTBOX clear listMode, and fetchMessages then returns without
        // loading anything.
        when (newMode) {
            MessagesListMode.INBOX -> {
                listMode = MessagesListMode.INBOX
                sentButton?.setBackgroundColor(white)
                receivedButton?.setBackgroundColor(midgreen)
                sentButton?.findViewById<ImageView>(R.id.messagesSentButtonIcon)
                    ?.setColorFilter(dark)
                sentButton?.findViewById<TextView>(R.id.messagesSentButtonText)?.setTextColor(dark)
                receivedButton?.findViewById<ImageView>(R.id.messagesReceivedButtonIcon)
                    ?.setColorFilter(white)
                receivedButton?.findViewById<TextView>(R.id.messagesReceivedButtonText)
                    ?.setTextColor(white)
                if (filterBtn != null) {
                    // need to re-enable it if it has been disabled
                    filterBtn.isEnabled = true
                    filterBtn.alpha = 1.0f
                }
            }

            MessagesListMode.OUTBOX -> {
                listMode = MessagesListMode.OUTBOX
                sentButton?.setBackgroundColor(midgreen)
                receivedButton?.setBackgroundColor(white)
                sentButton?.findViewById<ImageView>(R.id.messagesSentButtonIcon)
                    ?.setColorFilter(white)
                sentButton?.findViewById<TextView>(R.id.messagesSentButtonText)?.setTextColor(white)
                receivedButton?.findViewById<ImageView>(R.id.messagesReceivedButtonIcon)
                    ?.setColorFilter(dark)
                receivedButton?.findViewById<TextView>(R.id.messagesReceivedButtonText)
                    ?.setTextColor(dark)
                if (filterBtn != null) {
                    // dim the type filter button
                    filterBtn.isEnabled = false
                    filterBtn.alpha = 0.3f
                }
            }

            else -> listMode = null
        }

        // The refresh runs with the mode just set, so both the cached and the queried items are
        // those of the new mode.
        launchOnMain {
            fetchMessages()
        }
    }

    /**
     * Builds the kind filter dialog with each checkbox ticked when the current mode's filter
     * accepts its kind; a null filter leaves every box unticked.
     */
    private fun showKindFilterDialog(context: Context) {
        val model = messagesModel ?: return

        val view = View.inflate(context, R.layout.messsages_filter_dialogue_layout, null)

        // A configured text, when present, replaces the label of the simple-message checkbox.
        val simpleFilterText = ConfigurationStore.instance.orgConfigs[192]
        if(simpleFilterText != null) {
            val checkbox = view.findViewById<CheckBox>(R.id.messagesKindFilterSimple)
            checkbox.text = simpleFilterText
        }

        // create and show the dialog
        val dialog = AlertDialog.Builder(context).setView(view).create()

        val currentFilter = model.getModeFilter(listMode)

        for(checkboxDriver in kindFilters) {
            val checkbox = view.findViewById<View>(checkboxDriver.checkboxId) as CheckBox

            val accepted = currentFilter?.invoke(checkboxDriver.associatedKind) == true

            checkbox.isChecked = accepted
        }

        view.findViewById<View>(R.id.messageFilterDialogueOk)
            .setOnClickListener {
                applyKindFilter(model, dialog, view)
            }
        view.findViewById<View>(R.id.messageFilterDialogueCancel)
            .setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Turns the ticked boxes into a predicate over message kinds and stores it both in the model
     * for the current mode and in the adapter. Ticking only the simple and open-ended boxes gives
     * a filter that rejects MULTIPLE_CHOICE; ticking none rejects every kind.
     */
    private fun applyKindFilter(model: MessagesModel, dialog: AlertDialog, view: View) {
        val types = mutableListOf<AppMessageKind>()

        for(checkboxDriver in kindFilters) {
            val checkbox = view.findViewById<View>(checkboxDriver.checkboxId) as CheckBox

            if (checkbox.isChecked) types.add(checkboxDriver.associatedKind)
        }

        val modeFilter: (AppMessageKind) -> Boolean = { kind -> types.contains(kind) }

        model.setModeFilter(listMode, modeFilter)
        listAdapter.messageKindFilter = modeFilter

        dialog.dismiss()
    }

    /**
     * On the first call for a view it finds the tab buttons and the list, wires their listeners,
     * starts the first load and sets up the search block; every call then re-applies the current
     * mode.
     */
    private fun setupScreen(container: View?) {
        if (container == null) return

        if (listMode == null) {
            listMode = MessagesListMode.INBOX

            // Captured so the inner listener class is created for this fragment inside the setup
            // block.
            val this_ = this

            // ********************************** INBOX MODE LIST
            receivedButton = container.findViewById(R.id.messagesReceivedButton)

            receivedButton?.setOnClickListener(OnInboxClick())

            // ********************************** OUTBOX MODE LIST
            sentButton = container.findViewById(R.id.messagesSentButton)

            sentButton?.setOnClickListener(OnOutboxClick())

            // ********************************** LIST FRAGMENTS COMMON
            val lv = container.findViewById<ListView>(R.id.messagesList)

            lv.adapter = listAdapter

            launchOnMain {
                fetchMessages()
            }

            lv.onItemClickListener = OnMessageItemClick()

            val composeButton = container.findViewById<View>(R.id.messageComposeButton)

            // Without send permission the compose button and the sent tab are hidden, disabled and
            // given empty click handlers, so the outbox cannot be reached from this screen.
            if (PermissionProfileResolver().maySendMessages()) {
                composeButton.setOnClickListener(this_.OnMessageCompose())
                composeButton.setVisibility(View.VISIBLE)
                sentButton?.setVisibility(View.VISIBLE)
                sentButton?.setEnabled(true)
            } else {
                composeButton.setVisibility(View.GONE)
                composeButton.setOnClickListener { _ -> }
                composeButton.setEnabled(false)
                sentButton?.setVisibility(View.GONE)
                sentButton?.setEnabled(false)
                sentButton?.setOnClickListener { _ -> }
            }

            // firstTime is true here, so the search block wires its buttons but does not start a
            // second refresh next to the one launched above.
            setupSearchBlock(container, false, true)
        }

        // After the one-time setup this passes the mode that was just set, and switchListMode then
        // returns without change.
        switchListMode(listMode ?: MessagesListMode.NONE)
    }

    /**
     * Switches between the search mode and the header mode of the search block.
     *
     * @param container    The @see searchBlock id must be contained by this parameter
     * @param searching    if true, the search mode is activated, if false the header mode is activated
     * @param firstTime    if true, the click listeners are set up and the list is not refreshed
     */
    private fun setupSearchBlock(container: View?, searching: Boolean, firstTime: Boolean) {
        if (container == null) return

        // The search views come from the holder, so setupSearchBlock must not run before
        // onCreateView has set it.
        val b = holder.searchViews

        // ******************************* SETUP VIEWS AND EVENTS ******************************
        if (firstTime) {
            com.applanga.android.Applanga.k(b.searchTermBox, R.string.search)
            b.cancelButton.setOnClickListener { setupSearchBlock(container, false, false) }
            b.searchButton.setOnClickListener { setupSearchBlock(container, true, false) }
            b.filterButton.setOnClickListener { showKindFilterDialog(it.context) }
        }

        // The switch runs on the main thread as a coroutine, so the searching flag is updated only
        // when the coroutine runs.
        launchOnMain {
            this@MessageFrameFragment.searching = searching

            if (searching) {
                // we make sure that filter is cleared and we start searching
                listAdapter.messageKindFilter = MessagesModel.defaultFilter

                b.searchTermBox.isFocusable = true
                b.searchTermBox.requestFocus()

                ActivityHelper.showKeyboard(b.searchTermBox)

                // The watcher is added each time search mode is entered and removed when it is
                // left.
                b.searchTermBox.addTextChangedListener(searchBoxListener)

                launchOnMain {
                    // Entering search refreshes only from the cache, so no server query runs until
                    // the user types a term.
                    if (!firstTime) fetchMessages(onlyFromCache = true)
                }
            } else {
                val model = messagesModel

                val modeFilter = model?.getModeFilter(listMode) ?: MessagesModel.defaultFilter

                listAdapter.messageKindFilter = modeFilter

                // The watcher is removed before the text is cleared; otherwise clearing would
                // start a search for the empty term.
                b.searchTermBox.removeTextChangedListener(searchBoxListener)
                b.searchTermBox.clearComposingText()
                b.searchTermBox.setText("")

                ActivityHelper.hideKeyboard(getActivity())

                // With the term cleared, the following fetch and later refreshes load the whole
                // list again.
                currentSearchTerm = ""

                launchOnMain {
                    if (!firstTime) fetchMessages()
                }
            }

            // The header is made INVISIBLE instead of GONE, so it keeps its space in the layout
            // while the search block is shown.
            b.headerContainer.visibility = if (searching) View.INVISIBLE else View.VISIBLE
            b.searchBlock.visibility = if (searching) View.VISIBLE else View.GONE
        }
    }

    /**
     * Hides the headers while a child fragment is shown and restores them when it is destroyed.
     */
    class ChildFragmentTitleObserver(
        holder: ScreenViews,
        private val onChildDestroyed: () -> Unit
    ) : LifecycleObserver {

        /**
         * Only the search views are kept; the observer hides and shows views of the parent screen,
         * not of the child.
         */
        private val b: ScreenViews.SearchViews = holder.searchViews

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun restoreTopHeader() {
            b.headerContainer.visibility = View.VISIBLE

            onChildDestroyed()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun vanishHeaders() {
            b.searchBlock.visibility = View.GONE

            b.headerContainer.visibility = View.GONE
        }
    }

    /**
     * Defaults pick up the current activity, adapter, mode and search term when called with no
     * arguments. The list is first filled from the cache, filtered by the term, and then from the
     * model's query unless onlyFromCache is true. Results are dropped when listMode no longer
     * equals the mode that was fetched.
     */
    private suspend fun fetchMessages(
        ac: Context? = getActivity(),
        listAdapter: MessageListAdapter = this.listAdapter,
        mode: MessagesListMode? = listMode,
        filterByTerm: String = currentSearchTerm,
        onlyFromCache: Boolean = false
    ) {
        if (ac == null) return
        if (mode == null) return

        val model = messagesModel ?: return

        // Every return after this point first calls showBusy(false), so the spinner does not stay
        // on.
        showBusy(true)

        // show the cached messages first, unless the list mode has changed meanwhile
        if (listMode == mode) {
            // A blank term keeps every cached message; otherwise matchesSearchTerm keeps only
            // those whose text holds the term.
            val filter: (Message2) -> Boolean =
                if (filterByTerm.isNotBlank()) {{ m -> matchesSearchTerm(filterByTerm, m) }}
                else {{ _: Message2 -> true }}

            val cache = model.getMessages(ac, mode) ?: emptyList()

            val cached = cache.filter(filter)

            listAdapter.setItems(cached, mode, modeFilterFor(model, mode))
        }

        if (onlyFromCache) {
            showBusy(false)
            return
        }

        // When execute gives null, the list keeps the cached items shown above.
        val messages = coroutine.execute {
            model.queryMessages(ac, mode, filterByTerm)
        }

        if (messages != null && listMode == mode) {
            listAdapter.setItems(messages, mode, modeFilterFor(model, mode))
        }

        showBusy(false)
    }

    /**
     * Gives the kind filter for the adapter: all kinds while searching, otherwise the filter
     * stored for the mode, which may be null.
     */
    private fun modeFilterFor(model: MessagesModel, mode: MessagesListMode): ((AppMessageKind) -> Boolean)? {
        if (searching) return MessagesModel.defaultFilter

        return model.getModeFilter(mode)
    }

    /**
     * Joins body and header with a space and checks for the term ignoring case; for example, the
     * term "meet" matches a header "Team Meeting". A null body or header counts as empty.
     */
    private fun matchesSearchTerm(term: String, m: Message2) : Boolean {
        val text = (m.message ?: "") + " " + (m.header ?: "")

        return text.contains(term, ignoreCase = true)
    }

    /**
     * Opens the initial message only while the fragment is visible and the id is not negative, and
     * it searches only the cached inbox, so a message not yet cached is not opened.
     */
    private fun reopenInitialMessage() {
        val ac = getActivity()
        val model = messagesModel

        val id = if(isVisible) this.initialMessageId else -1L

        if (ac != null && model != null && id >= 0) {
            val messages = model.getMessages(ac, MessagesListMode.INBOX)
            val msg = messages?.find { m -> m.id == id }
            if (msg != null) openMessage(msg)
        }
    }

    private inner class OnInboxClick : View.OnClickListener {
        override fun onClick(v: View) {
            switchListMode(MessagesListMode.INBOX)
        }
    }

    private inner class OnOutboxClick : View.OnClickListener {
        override fun onClick(v: View) {
            switchListMode(MessagesListMode.OUTBOX)
        }
    }

    private inner class OnMessageItemClick : AdapterView.OnItemClickListener {
        /**
         * The row's message is taken from the adapter by position, so it is the item shown after
         * the adapter's current filtering.
         */
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, rowId: Long) {
            val targetMessage = listAdapter.getItem(position)

            openMessage(targetMessage)
        }
    }

    inner class OnMessageCompose : View.OnClickListener {
        override fun onClick(v: View) {
            // When the composer closes, a sent message switches the list to OUTBOX, and the list
            // is refreshed in either case.
            val oldFrag = MessageComposerFragment()
                .setOnDestroyed { sent: Boolean ->
                    launchOnMain {
                        if(sent) switchListMode(MessagesListMode.OUTBOX)
                        fetchMessages()
                    }
                }

            // The composer's observer uses the clicked view as the container; setupSearchBlock
            // only needs it to be non-null.
            val obsrv = ChildFragmentTitleObserver(holder) { setupSearchBlock(v, false, false) }

            oldFrag.lifecycle.addObserver(obsrv)

            // The transaction is skipped when the fragment is not active, and the observer then
            // stays on a fragment that is never shown.
            if (isActive()) {
                childFragmentManager.beginTransaction()
                    .add(R.id.messageComposerConatiner, oldFrag, "MessageComposerFragment")
                    .addToBackStack("MESSAGES_COMPOSER")
                    .commit()
            }
        }
    }

    /**
     * Reacts only to push code 120 by reloading messages from the model; any other code and every
     * generic payload are ignored.
     */
    inner class OnMessagePush : PushListener {
        override fun onPush(context: Context, mmisCode: Int, pnData: PNData) {
            val model = messagesModel ?: return

            when (mmisCode) {
                120 -> {
                    // The mode is read when the push arrives; the list is updated only when that
                    // mode was INBOX.
                    val listMode = this@MessageFrameFragment.listMode ?: MessagesListMode.NONE

                    this@MessageFrameFragment.lifecycleScope.launch(Dispatchers.IO) {
                        val ac = this@MessageFrameFragment.getActivity()

                        // The fragment's activity is preferred, and the push context is used once
                        // the fragment is detached; a null reload result becomes an empty list.
                        val msgData = model.reloadMessages(ac ?: context, listMode, cacheOnly = false) ?: ArrayList()

                        if (listMode == MessagesListMode.INBOX) {
                            listAdapter.setItems(msgData, listMode, model.getModeFilter(listMode))
                        }
                    }
                }

                else -> {
                }
            }
        }

        override fun onPush(context: Context, pnGenPayload: GenericPushPayload) {}
    }

    /**
     * shows a menu for the item.
     */
    private fun onMoreButtonClickedFor(item: Message2, anchorView: View) {
        // Delete is offered for replied or expired messages, and pin or unpin depending on the
        // user's entry for the message. For example a replied, pinned message shows Delete then
        // Unpin.
        val ac = getActivity() ?: return

        val popup = PopupMenu(ac, anchorView)

        val entries: MutableList<Int> = ArrayList()

        // While an action runs no menu is shown, though the popup object has already been built.
        if (busy) return

        // deleting is offered once the message was replied to or has expired
        if (item.selectedResponse.status == MessageState.USER_REPLIED || TimeUtil.isPast(item.validityTimeMs)) {
            entries.add(R.string.deleteMessage)
        }

        // With no user entry the message counts as unpinned, so Pin is offered.
        val member = item.findByUserId()
        val canPin = member != null && member.pinned

        entries.add(if (canPin) R.string.unPinMessage else R.string.pinMessage)

        for ((i, res) in entries.withIndex()) {
            // The string resource id is used as the item id, and onContextItemSelected dispatches
            // on it; the loop index keeps the order of the entries.
            popup.menu.add(1, res, i, StringResolver.resolve(ac, res))
        }

        popup.setOnMenuItemClickListener { menuItem ->
            this@MessageFrameFragment.onContextItemSelected(ac, menuItem.itemId, item)
            true
        }

        popup.show()
    }

    /**
     * \brief Handles clicking on menu items for the specific message item being clicked.
     */
    private fun onContextItemSelected(ac: Activity, resId: Int, messageDataParam: Message2) {
        // Runs the chosen action on the managed scope while the spinner shows, reports the result
        // in a toast, and refreshes the list after success. A missing model or a null execute
        // result counts as failure.
        if (busy) return

        launchOnMain {
            showBusy(true)

            var success = coroutine.execute {
                var sentOk = false

                val model = messagesModel

                when (resId) {
                    R.string.deleteMessage -> sentOk = model?.deleteMessage(ac, messageDataParam) ?: false
                    R.string.pinMessage -> sentOk = model?.setMessagePinned(ac, messageDataParam, true) ?: false
                    R.string.unPinMessage -> sentOk = model?.setMessagePinned(ac, messageDataParam, false) ?: false
                    else -> {}
                }

                sentOk
            } ?: false

            showBusy(false)

            if (success) {
                Toast.makeText(ac, R.string.sent_successfully, Toast.LENGTH_LONG).show()

                // A full query runs after success while searching or when the message has expired;
                // otherwise only the cache is reloaded.
                val onlyFromCache = !searching && !TimeUtil.isPast(messageDataParam.validityTimeMs)
                fetchMessages(onlyFromCache = onlyFromCache)
            } else {
                Toast.makeText(ac, R.string.failed_to_send, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Looks up the search and header views once per view, so later code can use them without
     * repeated lookups.
     */
    class ScreenViews(parent: View) {
        val searchViews: SearchViews = SearchViews(parent)

        class SearchViews(parent: View) {
            val searchBlock: View = parent.findViewById(R.id.messageSearchBlock)

            val headerContainer: View = parent.findViewById(R.id.messageHeaderContainer)

            val cancelButton: View = parent.findViewById(R.id.messageSearchCancelButton)

            val searchButton: View = parent.findViewById(R.id.messageSearchButton)

            val filterButton: View = parent.findViewById(R.id.messageFilterButton)

            val searchTermBox: EditText = parent.findViewById(R.id.messageSearchTermBox)
        }
    }
}
