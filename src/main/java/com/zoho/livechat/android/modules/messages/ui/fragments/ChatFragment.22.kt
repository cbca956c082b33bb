package com.zoho.livechat.android.modules.messages.ui.fragments

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bx.SendMessageTask
import com.google.gson.Gson
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.usecases.SyncMessagesTranscriptUseCase
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder
import d00.AttachmentActions
import d00.DeleteActionListener
import d00.GetMessageUseCase
import d00.InputCardListener
import d00.MessageToActionListener
import d00.ReadOnlyMessageSendListener
import f00.FileUtils
import f00.ViewBackgroundUtil
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.ranges.IntRange

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    AttachmentActions, MessageToActionListener, View.OnTouchListener, InputCardListener,
    DeleteActionListener, GetMessageUseCase, ReadOnlyMessageSendListener {

    private var conversationId2: String? = null

    private lateinit var chatViewHolder: ChatViewHolder

    private var layoutManager: LinearLayoutManager? = null
    private var messagesAdapter: MessagesAdapter? = null
    private var chat: SalesIQChat? = null

    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private lateinit var gson: Lazy<Gson>
    private var inputViewHolder: MenuViewHolder? = null
    private var chatInputHolder: AttachmentViewHolder? = null

    private var audioRecorder: WavAudioRecorder? = null
    private var pendingCount = 0
    private var messageCount = 0
    private var chatId: String? = null

    private lateinit var helperLazy: Lazy<Any?>

    private var pendingText: String = ""

    private var isTyping = false

    private var scrollListener: ChatScrollListener? = null

    private lateinit var canAttachLazy: Lazy<Boolean?>

    companion object

    class MessageWithOffset(val message: Message, val offset: Int)

    /**
     * Every message, whatever its what value, just re-runs handleBottomView on the main thread.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private inner class DraftSaveHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            if (chat == null) {
                // Polls every 3 s. While there is no chat it only reschedules, and it never stops
                // by itself.
                this.sendEmptyMessageDelayed(0, 3000L)
                return
            }

            val t = chatViewHolder.messageInput.text.toString().trim()
            // Comparison ignores case, and no draft is pushed while a message is being edited.
            if (!pendingText.equals(t, true) && viewModel.currentEditMessage.value == null) {
                // Only push the draft when it differs from the one already stored on the chat
                if (chat?.draft?.trim() != t) {
                    SendMessageTask(
                        chat?.visitorid,
                        t,
                        LiveChatUtil.getSID(),
                        chat?.chid
                    ).execute()
                    // Remembering the sent text stops the next tick from sending the same draft
                    // again.
                    pendingText = t
                }
            }

            this.sendEmptyMessageDelayed(0, 3000L)
        }
    }

    private inner class RecordingTimerHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            // Each tick is 100 ms, so the limit counts ticks, not milliseconds. On the tick where
            // the count equals the limit, this branch still runs and the release below also fires.
            if (recordingTimerCount <= recordingTimerLimit && isRecording) {
                // Elapsed time is formatted in UTC so no zone offset adds to the minutes; 65,120
                // ms shows as "1:05.120".
                val timeZone = TimeZone.getTimeZone("UTC")
                val format: DateFormat = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                format.timeZone = timeZone
                val elapsed = format.format(Date(System.currentTimeMillis() - recordingStartTime))
                chatViewHolder.recordingTimerText.text = elapsed
                recordingTimerCount += 1
                recordingTimerHandler?.sendEmptyMessageDelayed(0, 100L)
            }
            // This check also runs after ticking stops, so once the count reaches the limit a
            // synthetic ACTION_UP is sent through the record button's own touch handling. Any
            // exception is only logged, so the timer never crashes the fragment.
            if (recordingTimerCount >= recordingTimerLimit) {
                // Time limit reached: release the record button to stop recording
                try {
                    val event = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100,
                        MotionEvent.ACTION_UP,
                        0f,
                        0f,
                        0
                    )
                    chatViewHolder.recordButton.dispatchTouchEvent(event)
                } catch (e: Exception) {
                    LiveChatUtil.log(e)
                }
            }
        }
    }

    private var isScrolledToEnd = false

    inner class ChatScrollListener :
        RecyclerView.OnScrollListener() {

        private var totalItemCount = 0
        private var lastVisiblePosition = 0
        private var visibleItemCount = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val firstVisibleItemPosition = getFirstVisiblePosition()

            if (firstVisibleItemPosition == 0) {
                messageScrollDataHelper.clear2()
                if (isLoadingMore2) {
                    this@ChatFragment.recyclerView = recyclerView
                    isLoadingMore2 = false
                }
            }

            // The first scroll while auto-scroll is on detaches the layout listener, so later
            // input layout changes no longer drive scrolling.
            if (isScrollingState && isAutoScrollEnabled) {
                chatViewHolder.messageInput.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                isAutoScrollEnabled = false
                isScrollingState = false
            }

            savedScrollPosition?.let { pos ->
                val final = FileUtils.orZero(layoutManager?.m2().takeIf { it != -1 } ?: layoutManager?.o2().takeIf { it != -1 })
                LiveChatUtil.log("$pos ${layoutManager?.m2()} ${layoutManager?.h2()} ${layoutManager?.o2()} ${layoutManager?.l2()} final: $final $firstVisibleItemPosition")

                // The saved position counts as reached when it lies between l2 and o2, inclusive,
                // or equals the fallback position.
                if (IntRange(FileUtils.orZero(layoutManager?.l2()), FileUtils.orZero(layoutManager?.o2())).contains(pos) || pos == final) {
                    ViewBackgroundUtil.hide(chatLayout)
                    pendingScrollPosition = null

                }
            }

            if (!FileUtils.isGreaterThan(messagesAdapter?.itemCount, 0) || FileUtils.orZero(firstVisibleItemPosition) <= 0) {
                isScrollToEndButtonHidden = true
                chatViewHolder.scrollToEndButton.m()
            } else {
                // The button is shown only on the hidden-to-visible change, so t() is not called
                // on every scroll event.
                if (isScrollToEndButtonHidden) {
                    isScrollToEndButtonHidden = false
                    chatViewHolder.scrollToEndButton.t()
                }
            }

            if (viewModel.isMessagesReceivedAfterFirstApi) {
                totalItemCount = FileUtils.orZero(layoutManager?.a())
                visibleItemCount = FileUtils.orZero(layoutManager?.Y())
                lastVisiblePosition = FileUtils.orZero(layoutManager?.o2())

                // Sorted newest first, so the last element is the oldest loaded message. It is
                // null when there are none, and then no server time is passed.
                val messages = viewModel.messagesStateFlow.value?.sortedByDescending { it.serverTime }
                val last = messages?.lastOrNull()
                (takeIf { !viewModel.messagesSyncDataStateFlow.value.isAllMessagesReceivedFromTop
                    && ((FileUtils.isNotNull(chat?.visitorid) || (chat != null && chat?.status == 7))
                        && (this@ChatScrollListener.lastVisiblePosition == this@ChatScrollListener.totalItemCount - 1
                            || this@ChatScrollListener.lastVisiblePosition == this@ChatScrollListener.totalItemCount - 10))
                    && ((FileUtils.isNotNull(last?.serverTime) && (last?.sequenceId ?: -1L).let { it == -1L || it > 1L })
                        || !isSyncFromTopDisabled) }
                )?.let {
                    viewModel.syncMessagesTranscript(
                        conversationId = chat?.convID,
                        visitorId = chat?.visitorid,
                        chatId = chat!!.chid!!,
                        chatIdToAvoid = chat?.rchatid,
                        syncBeforeServerTimeOrId = last?.serverTime,
                        isClosedOrMissedChat = chat?.status == 7,
                        isFromTop = true && !isSyncFromTopDisabled,
                        messageSyncType = SyncMessagesTranscriptUseCase.MessageSyncType.Top,
                    )
                    pendingScroll = true
                }
            }
        }
    }
}
