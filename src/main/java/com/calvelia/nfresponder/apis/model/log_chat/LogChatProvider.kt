/*
 * Keeps a date-ordered chat list for one incident, fed by paged history from the channels
 * repository and by live messages collected from a socket service. initialize, or
 * initializeForIncident, must run first: it waits for configuration, connects or reuses the
 * socket, joins the incident room, starts history loading and starts collecting live messages.
 * Every message, from either source, passes through handleIncomingMessage for filtering and
 * conversion, then through enqueueMessage, which stores it and schedules a debounced sort and
 * notification on the main thread. Listeners share one callback key and read the list through
 * getMessagesSnapshot.
 */
package com.calvelia.nfresponder.apis.model.log_chat

import androidx.lifecycle.LifecycleCoroutineScope
import app.chat2.ChatLine
import app.net.model.ChatMessage
import app.date.DateUtils
import logging.Logger
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepo
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.GeneralData
import com.calvelia.nfresponder.apis.utils.callbacks.RunnableRegister
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LogChatProvider : KoinComponent {

  /**
   * Guarded by this instance's monitor, because it is written from IO coroutines and sorted on the
   * main thread.
   */
  private val messages = ArrayList<ChatLine>()
  private val callbacks = RunnableRegister()
  private val socketService = SosChatSocketService()
  private val chatRepository: ChannelsRepo by inject()

  enum class State { NOT_INITIALISED, INITIALISING, CONNECTED }
  private var state: State = State.NOT_INITIALISED
  /**
   * Stays true after a successful initialize, so later calls are skipped until disconnect or an
   * init failure resets it.
   */
  private val initializing = AtomicBoolean(false)
  private val pendingMessages = ConcurrentLinkedQueue<ChatLine>()
  /**
   * Starts at -1 so the first initialize with any other id takes the clearing branch.
   */
  private var incidentId: Long = -1L
  private var orgId: Long = 0L
  private var lifeCycleScope: LifecycleCoroutineScope? = null

  // History state
  private val seenMessageIds = mutableSetOf<String>()
  private val historyPageSize = 15
  /**
   * Null asks for the first page; after each successful page it holds nextCursor.
   */
  private var historyCursor: String? = null
  private var historyComplete = false
  private var historyLoading = false
  val isHistoryLoading: Boolean get() = historyLoading

  /**
   * Each enqueue takes a new number; only the scheduled job holding the latest number does any
   * work.
   */
  private val requestCounter = AtomicInteger(0)

  @Synchronized
  private fun enqueueMessage(contentId: String, username: String, message: String, date: Date, commandSourceType: Int, source: ChatSource, userId: Long) {
    // Listeners run at once on the caller's thread, before the type filter, so even skipped
    // messages trigger a notification.
    callbacks.runAll(NEW_DATA_RECEIVED_CALLBACK_KEY)

    // Command source types 32 and 64 are not added to the chat
    if (commandSourceType == 32 || commandSourceType == 64) return

    val chatLine = ChatLine(contentId, source, username, message, date, userId)
    // A line counts as a duplicate only if an existing line has the same text and contentId and
    // its copyFrom returns non-null. Lines without an id share an empty contentId, so identical
    // texts can match each other.
    val prev = messages.firstOrNull { it.message == message && it.contentId == contentId }
    val isDup = prev != null && prev.copyFrom(chatLine) != null
    if (!isDup) {
      messages.add(chatLine)
      pendingMessages.add(chatLine)
    }
    val localRequestNumber = requestCounter.incrementAndGet()
    // Only the latest request within the delay sorts and notifies
    JobManager.postMain({
      if (localRequestNumber == requestCounter.get()) {
        synchronized(this@LogChatProvider) { messages.sortWith(compareBy { it.date }) }
        callbacks.runAll(NEW_DATA_RECEIVED_CALLBACK_KEY)
      }
    }, 250)
  }

  private fun loadHistory(scope: LifecycleCoroutineScope) {
    // Prevents overlapping page requests and stops requests once the last page has been reached.
    if (historyLoading || historyComplete) return
    historyLoading = true
    scope.launch(Dispatchers.IO) {
      try {
        Logger.forTag("LOGCHAT").info("Loading chat history... cursor=$historyCursor")
        val response = chatRepository.getChatHistory(
          "incident",
          incidentId.toString(),
          historyPageSize,
          historyCursor
        )
        when (response.status) {
          Resource.Status.SUCCESS -> {
            val data = response.data!!
            val historyMessages = data.messagesOrEmpty
            Logger.forTag("LOGCHAT").info("Loaded ${historyMessages.size} messages from history")
            // History goes through the same path as live messages, so seenMessageIds drops
            // messages that arrive from both sources.
            historyMessages.forEach { handleIncomingMessage(it) }
            historyCursor = data.nextCursor
            // A null cursor ends paging, and any later reloadHistory call returns immediately.
            if (historyCursor == null) {
              historyComplete = true
            }
          }
          Resource.Status.ERROR -> Logger.forTag("LOGCHAT").warn("Error loading chat history: ${response.message}")
          else -> { }
        }
      } catch (e: Exception) {
        Logger.forTag("LOGCHAT").error(e, "Exception loading chat history")
      } finally {
        // Runs on error too, so listeners polling isHistoryLoading see loading end.
        historyLoading = false
        callbacks.runAll(NEW_DATA_RECEIVED_CALLBACK_KEY)
      }
    }
  }

  fun reloadHistory() {
    // Does nothing until initialize has stored a scope.
    val scope = lifeCycleScope ?: return
    loadHistory(scope)
  }

  fun addDataListener(runnable: Runnable) {
    callbacks.register(NEW_DATA_RECEIVED_CALLBACK_KEY, runnable)
  }

  suspend fun sendText(text: String): Boolean {
    Logger.forTag("LOGCHAT").info("sendText: '$text', socketConnected=${socketService.isConnected}, state=$state")
    // Uses the orgId and incidentId from the last initialize. Any exception is logged and reported
    // as false.
    return withContext(Dispatchers.Default) {
      try {
        val result = socketService.sendMessage(orgId, "incident", incidentId.toString(), text)
        Logger.forTag("LOGCHAT").info("sendText: result=$result")
        result
      } catch (e: Exception) {
        Logger.forTag("LOGCHAT").error(e, "sendText: failed")
        false
      }
    }
  }

  @Synchronized
  fun getMessagesSnapshot(): Array<ChatLine> {
    return messages.toTypedArray()
  }

  fun removeDataListener(runnable: Runnable) {
    callbacks.unregister(NEW_DATA_RECEIVED_CALLBACK_KEY, runnable)
  }

  fun clearPendingMessages() {
    pendingMessages.clear()
  }

  fun getState(): State = state

  fun disconnect() {
    Logger.forTag("LOGCHAT").info("disconnect() called")
    socketService.disconnect()
    // Resets the state and the guard so initialize can run again. Messages and history paging are
    // kept.
    state = State.NOT_INITIALISED
    initializing.set(false)
  }

  fun initialize(incidentId: Long, orgId: Long, ownUserId: Long, lifeCycleScope: LifecycleCoroutineScope) {
    // compareAndSet lets exactly one concurrent caller proceed.
    if (!initializing.compareAndSet(false, true)) {
      Logger.forTag("LOGCHAT").info("init skipped - already initialising")
      return
    }
    state = State.INITIALISING
    Logger.forTag("LOGCHAT").info("state -> INITIALISING")
    // The same incident keeps its messages, seen ids and cursor, so reinitialising continues
    // paging rather than refetching.
    if (incidentId != this.incidentId) {
      synchronized(this) {
        messages.clear()
        seenMessageIds.clear()
      }
      pendingMessages.clear()
      historyCursor = null
      historyComplete = false
    }
    this.incidentId = incidentId
    this.orgId = orgId
    this.lifeCycleScope = lifeCycleScope

    lifeCycleScope.launch(Dispatchers.IO) {
      try {
        val ok = ConfigurationStore.instance.awaitConfiguration()
        if (!ok) {
          Logger.forTag("LOGCHAT").warn("awaitConfiguration returned false, disconnecting")
          // disconnect also releases the initializing guard, so a later initialize can retry.
          disconnect()
          return@launch
        }
        val liveChatUrl = ConfigurationStore.instance.generalCfg.get(GeneralData.Keys.LIVE_CHAT_URL)
        Logger.forTag("LOGCHAT").info("SOS LIVE_CHAT_URL: $liveChatUrl")

        // A live connection is reused and only the room changes.
        if (socketService.isConnected) {
          Logger.forTag("LOGCHAT").info("Socket already connected, switching to incident $incidentId")
          socketService.joinRoom(orgId, "incident", incidentId.toString())
        } else {
          Logger.forTag("LOGCHAT").info("Connecting to new chat server...")
          socketService.connect(liveChatUrl)
          socketService.joinRoom(orgId, "incident", incidentId.toString())
          Logger.forTag("LOGCHAT").info("Socket.IO connect() called, room join requested for incident $incidentId")
        }
        // Set once the connect and join calls return, then listeners are told so they can reread
        // the state.
        state = State.CONNECTED
        callbacks.runAll(NEW_DATA_RECEIVED_CALLBACK_KEY)
        loadHistory(lifeCycleScope)

        // A child of this IO coroutine, so collection continues until the lifecycle scope is
        // cancelled.
        launch { socketService.messages.collect { handleIncomingMessage(it) } }
      } catch (e: Exception) {
        Logger.forTag("LOGCHAT").error(e, "Exception during socket init")
        // Resetting both lets a later initialize retry from scratch.
        state = State.NOT_INITIALISED
        initializing.set(false)
      }
    }
  }

  fun initializeForIncident(incidentId: Long, lifeCycleScope: LifecycleCoroutineScope) {
    val instance = ConfigurationStore.instance
    val userId = instance.userId
    val orgId = instance.orgId
    Logger.forTag("LOGCHAT").info("init(incidentId=$incidentId, ownUserId=$userId, orgId=$orgId)")
    initialize(incidentId, orgId, userId, lifeCycleScope)
  }

  @Synchronized
  private fun handleIncomingMessage(message: ChatMessage) {
    // Voice payloads are dropped before their id is recorded.
    if (message.payloadType.orEmpty().contains("voice", ignoreCase = true)) return

    val msgId = message.messageId
    // Only non-null ids are tracked, so messages without an id are never filtered here. Entries
    // are cleared when initialize switches to another incident.
    if (msgId != null && msgId in seenMessageIds) {
      Logger.forTag("LOGCHAT").info("Duplicate message ignored: $msgId")
      return
    }
    if (msgId != null) seenMessageIds.add(msgId)

    // A missing type becomes -1, which passes the 32/64 filter and is handed to
    // ChatSource.fromValue.
    val commandSourceType = message.commandSourceType ?: -1
    val source = ChatSource.fromValue(commandSourceType)
    // The display name is preferred, then the user name, then an empty string.
    val username = message.user?.userDisplayName ?: (message.user?.userName ?: "")
    val content = message.payload?.text ?: ""
    val contentId = msgId ?: ""
    val userId = message.user?.mobileUserId ?: -1L

    // A missing or unparseable time falls back to the current time, so the line sorts at its
    // arrival time.
    val date = try {
      DateUtils.parseDate(message.time ?: "") ?: Date()
    } catch (e: Exception) {
      Date()
    }

    Logger.forTag("LOGCHAT").info("handleIncomingMessage: user=$username msg=$content commandSourceType=$commandSourceType")

    enqueueMessage(contentId, username, content, date, commandSourceType, source, userId)
  }

  companion object {
    /**
     * One key is shared by every listener and every notification in this class.
     */
    private const val NEW_DATA_RECEIVED_CALLBACK_KEY = "NewDataReceivedCallbackKey"

  }
}
