/*
 * Shows the chat log for the current panic incident and lets the user send text into it. When the
 * view is created, the fragment reads the last incident id from PanicModel. If that id is
 * positive, LogChatProvider is initialised at once; otherwise the panic-state listener initialises
 * it when an incident id arrives. The provider calls refreshTask when its data changes, which
 * posts to the main thread to re-snapshot the messages into the adapter and hide the spinner.
 * Tearing down the view removes both listeners and disconnects the provider.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.log_chat.ChatSource
import com.calvelia.nfresponder.apis.model.log_chat.LogChatProvider
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.bitmap.BitmapHelper
import app.chat2.ChatLine
import image.loader.ImageLoader
import logging.Logger
import panic2.PanicStateListenerAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.Locale

class LogChatFragment : CustomArgsFragment() {
    var provider = LogChatProvider()
        private set

    /**
     * Created on first access because createAdapter needs a non-null activity; onCreateView
     * reaches it only after its own activity check.
     */
    private val adapterLazy = lazy { createAdapter() }
    private val adapter: ChatAdapter get() { return adapterLazy.value }

    /**
     * Covers a view created before any incident existed: the first incident id initialises the
     * provider and registers refreshTask, but only while the provider is still NOT_INITIALISED.
     */
    private inner class PanicStateListener : PanicStateListenerAdapter() {
        override fun onIncidentChanged(incidentId: Long) {
            Logger.tag("OSKAR").log("PanicStateListener.sosWithIncidentId: ${incidentId}, currentState=${provider.getState()}", )
            this@LogChatFragment.incidentId = incidentId
            if (provider.getState() == LogChatProvider.State.NOT_INITIALISED) {
                Logger.tag("OSKAR").log("PanicStateListener: model not initialised, calling init")
                this@LogChatFragment.provider.initializeForIncident(incidentId, lifecycleScope)
                this@LogChatFragment.provider.addDataListener(refreshTask)
            }
        }
    }

    private val panicListener: PanicStateListener = PanicStateListener()

    /**
     * True while a send is running; sendMessage drops new sends while it is set, and setBusy keeps
     * the send button disabled for the same span.
     */
    private var busy: Boolean = false

    /**
     * -1 means no incident; onCreateView treats only values above zero as usable.
     */
    private var incidentId: Long = -1

    /**
     * Passes activityIsActive as a function so rows can check liveness each time they draw an
     * icon, not just once.
     */
    private fun createAdapter(): ChatAdapter = ChatAdapter(activity!!, provider, ::activityIsActive)

    /**
     * Assigned in onCreateView. setBusy uses it without an isActive check, so sends must only
     * start after the view exists.
     */
    private lateinit var holder: ChatViewHolder

    /**
     * The refresh is posted through JobManager.runMain and does nothing unless isActive() holds
     * when it runs, so a late data callback cannot touch the adapter or spinner.
     */
    private fun scheduleRefresh() {
        JobManager.runMain {
            if (isActive()) {
                adapter.notifyDataSetChanged()
                setLoading(false)
            }
        }
    }

    /**
     * A second tap during a send is ignored. Blank input only clears the field. The field is
     * cleared only when sendText reports success, so failed text stays in place for another try.
     */
    private fun sendMessage(textView: TextView) {
        launchOnMain {
            if (busy) {
                Logger.tag("OSKAR").log("sendMessage: already busy, skipping");
                return@launchOnMain
            }
            val m = textView.text?.toString() ?: ""
            if (m.isBlank()) {
                textView.text = ""
                return@launchOnMain
            }
            Logger.tag("OSKAR").log("sendMessage: sending '${m}', socketState=${provider.getState()}");
            setBusy(true)
            val result = provider.sendText(m)
            Logger.tag("OSKAR").log("sendMessage: result=$result");
            if (result)
                textView.text = ""
            setBusy(false)
        }
    }

    /**
     * The spinner is shown with loading=true from onCreateView and hidden by the first scheduled
     * refresh.
     */
    private fun setLoading(loading: Boolean) {
        if (isActive()) {
            holder.spinner.isIndeterminate = loading
            holder.spinner.visibility = if (loading) View.VISIBLE else View.GONE
        }
    }

    private fun setBusy(busy: Boolean) {
        this.busy = busy
        holder.sendButton.isEnabled = !busy
    }

    /**
     * A single Runnable instance, so the one added in onCreateView or the listener is the same
     * object that removeDataListener gets in onDestroyView.
     */
    private val refreshTask: Runnable = Runnable { scheduleRefresh() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a host activity there is no view, and no listeners are registered.
        val hostActivity = activity ?: return null
        val root = inflater.inflate(R.layout.log_chat_layout, container, false)
        holder = ChatViewHolder(root)
        setLoading(true)
        val panicState = PanicModel.getOrCreate(hostActivity)
        panicState?.addStateListener(panicListener)
        // Becomes -1 when there is no panic model or it returns no last incident id.
        incidentId = panicState?.getLastIncidentId() ?: -1L
        Logger.tag("OSKAR").log("LogChatFragment onCreateView: incidentId=$incidentId, panicState=${panicState?.state}");
        
        if (incidentId > 0L) {
            Logger.tag("OSKAR").log("LogChatFragment: initialising chat model for incident $incidentId");
            provider.initializeForIncident(incidentId, lifecycleScope)
            provider.addDataListener(refreshTask)
        } else {
            Logger.tag("OSKAR").log("LogChatFragment: skipping init - no valid incidentId");
        }

        // Caps a single message at 1000 characters.
        holder.input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1000))
        holder.input.setOnEditorActionListener(SendActionListener())
        val list = root.findViewById<ListView>(R.id.panicStateChatList)
        list.adapter = adapter
        // Keeps the list pinned to the newest line each time the adapter is notified.
        list.transcriptMode = ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Load older messages once the list is scrolled to the top
                if (firstVisibleItem == 0 && totalItemCount > 0 && !provider.isHistoryLoading) {
                    // onScroll fires repeatedly while the top row is visible; the isHistoryLoading
                    // check stops overlapping reloads.
                    provider.reloadHistory()
                }
            }
        })
        holder.sendButton.setOnClickListener { sendMessage(holder.input) }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes what onCreateView registered, in reverse: panic listener, data listener, then the
        // provider connection.
        PanicModel.getOrCreate(activity)?.removeStateListener(panicListener)
        provider.removeDataListener(refreshTask)
        provider.disconnect()
    }

    fun clearInputFocus() {
        if (isActive()) {
            holder.input.clearFocus()
        }
    }

    override fun onResume() {
        super.onResume()
        adapter.notifyDataSetChanged()
    }

    fun setClickListener(listener: (View) -> Unit) {
        view?.setOnClickListener { listener(it) }
    }

    /**
     * Flips the background between two colours. A background equal to old becomes new; anything
     * else, including a non-colour drawable, becomes old. For example, with old=red and new=blue,
     * blue turns red and red turns blue.
     */
    fun toggleBackgroundColor(old: Int, new: Int) {
        view?.let {
            val d = it.background as? ColorDrawable
            it.setBackgroundColor(if (d?.color == old) new else old)
        }
    }

    private class ChatAdapter(
        private val activity: Activity,
        private val model: LogChatProvider,
        private val activityIsActive: () -> Boolean,
    ) : BaseAdapter() {
        // Lines from these sources are never shown as the user's own
        private val sources = EnumSet.of(ChatSource.SYSTEM, ChatSource.DISPATCHER, ChatSource.DISPATCHER_FLASH)
        /**
         * Replaced wholesale with a fresh snapshot on each notify, so getView never reads a list
         * that changes between getCount and getItem.
         */
        private var items: Array<ChatLine> = emptyArray()
        private val userDetails: UserDetails = ConfigurationStore.instance.userDetails
        private val userId = userDetails.userId
        private val imageLoader = ImageLoader(activity, 128 * 1024)

        init {
            items = model.getMessagesSnapshot()
        }

        override fun getItem(position: Int): ChatLine = items[position]
        override fun getCount(): Int = items.size
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            val source = item.source
            // A line counts as the user's own only if its source is outside the set and its userId
            // matches. A DISPATCHER line carrying the user's own id still renders as "Their".
            val isMine = source !in sources && item.userId == userId
            val viewTag = if (isMine) "Mine" else "Their"
            val resId = if (isMine) R.layout.one_panic_chat_list_row_mine else R.layout.one_panic_chat_list_row_their
            // Reuse the recycled row only when its tag matches the needed row kind
            val view = if (convertView?.tag ?: "" != viewTag) activity.layoutInflater.inflate(resId, parent, false) else convertView
            val v = view as RelativeLayout
            val messageView = view.findViewById<TextView>(R.id.panicStateChatLineText)
            val dateView = view.findViewById<TextView>(R.id.panicStateChatLineDate)
            // A line with no date shows the current time.
            val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
            dateView.text = formatter.format(item.date ?: Date())
            // Strip surrounding quotes and turn escaped newlines into real ones
            messageView.text = (item.message ?: "").replace("\"(.*)\"".toRegex(), "$1").replace("\\n", "\n")

            if (isMine) {
                // If loadWithCallback returns a bitmap at once, it is drawn immediately. If it
                // returns null, the default avatar is drawn and the callback replaces it once the
                // picture loads. The elvis branch runs only on null because drawRowIcon's Unit
                // result is non-null.
                imageLoader.loadWithCallback(
                        userDetails.pictureUrl,
                        object : ImageLoader.BitmapCallback {
                            override fun onBitmapReady(uri: String, image: Bitmap?) {
                                image?.let { drawRowIcon(v, image, false) }
                            }
                        })?.let { drawRowIcon(v, it, false) }
                        ?: drawRowIcon(v, BitmapFactory.decodeResource(activity.resources, R.drawable.user_male), true)
            } else {
                // Other senders get a fixed icon: user_male for RESPONDER, police for every other
                // source.
                val drawableId = if (item.source == ChatSource.RESPONDER) R.drawable.user_male else R.drawable.police
                drawRowIcon(v, BitmapFactory.decodeResource(activity.resources, drawableId), true)
            }
            return v
        }

        /**
         * Masks the bitmap into a white circle the size of panicStateTopBarSize. Built-in icons
         * get an inset of a tenth of that size, for example 5 px at size 50. The method does
         * nothing once the host is inactive or the bitmap is null.
         */
        private fun drawRowIcon(row: RelativeLayout, image: Bitmap?, shrinkToBounds: Boolean) {
            if (!activityIsActive() || image == null) return
            val size = activity.resources.getDimension(R.dimen.panicStateTopBarSize).toInt()
            val margin = if (shrinkToBounds) size / 10 else 0
            row.findViewById<ImageView>(R.id.panicStateChatLineIcon)
                    .setImageBitmap(BitmapHelper.applyMask(image, Color.WHITE, margin, margin, BitmapHelper.createCircle(size, size, Color.WHITE)))
        }

        /**
         * Takes the snapshot and clears pending messages before super.notifyDataSetChanged, so the
         * redraw reads the new array.
         */
        override fun notifyDataSetChanged() {
            items = model.getMessagesSnapshot()
            model.clearPendingMessages()
            super.notifyDataSetChanged()
        }
    }

    /**
     * Looks up the input, send button and spinner once per inflated view.
     */
    private class ChatViewHolder(root: View) {
        val input: EditText = root.findViewById(R.id.panicStateEditText)
        val sendButton: View = root.findViewById(R.id.panicStateSendButton)
        val spinner: ProgressBar = root.findViewById(R.id.panicStateFragmentBusySpinner)
    }

    private inner class SendActionListener : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, e: KeyEvent?): Boolean {
            // IME_NULL is what the Enter key on a hardware keyboard reports; IME_ACTION_SEND comes
            // from the soft keyboard's send key.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage(v)
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            return false
        }
    }
}
