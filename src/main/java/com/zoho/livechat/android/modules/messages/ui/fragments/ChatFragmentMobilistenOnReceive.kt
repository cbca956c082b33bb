/*
 * Handles local broadcasts for the chat screen, choosing the action from the intent's "message"
 * extra. For "refreshchat" it reloads the chat record in up to three passes: by the intent's chid,
 * then by conversation id, then by chid again. It then pushes the result to the view model and
 * adapter and reacts to end-of-chat, e-mail result, waiting-timer, connected-banner and
 * translation-consent extras. Other commands record or acknowledge triggered bot chats, close the
 * screen, run end timers, show typing state or resync the transcript. The function is a suspend
 * extension, so it can read storage on Dispatchers.IO and then continue on the caller's context.
 * The chat is shared through the fragment's chat field and read back via getChat(), so each reload
 * pass sees the previous pass's result.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import consent.TranslateConsentUpdater
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.modules.messages.domain.usecases.SyncMessagesTranscriptUseCase
import com.zoho.livechat.android.modules.uts.ui.helpers.UtsHelper
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import extensions.isNotNull
import extensions.setToolbarSubtitle
import extensions.toIntSafely
import extensions.toLongSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import prefs.AppPrefs

/**
 * Members are reached both through the receiver and through the fragment parameter. Nothing here
 * checks that the two are the same object.
 */
internal suspend fun ChatFragment.handleMobilistenBroadcast(
    intent: Intent,
    fragment: ChatFragment
) {
    // A null message matches no branch and ends in the final else, where every inner branch also
    // needs a non-null message, so nothing happens.
    val msg = intent.getStringExtra("message")
    if (msg != null && msg.equals("refreshchat", ignoreCase = true)) {

        val chid = intent.getStringExtra("chid")
        val convId = intent.getStringExtra("conversation_id")

        // The status is captured before any reload so that the check further down can tell whether
        // it changed and force a full rebind.
        val chatStatus = getChat()?.status
        // Returns only when both ids are missing; either one alone is enough to continue.
        if (!isNotNull(chid) && !isNotNull(convId)) {
            return
        }

        // Reload by chat id when it is the open chat, or when a temporary or triggered chat is open outside a form context
        val isCurrentChat = isNotNull(getDepartmentId()) && getDepartmentId() == chid
        // Example: with no department id, a loaded chat whose chid is "TEMP_CHID" and no form
        // context started, the chat is reloaded by the intent's chid, replacing the temporary
        // record.
        val canLoadChat = isCurrentChat || (getDepartmentId() == null
                && (getChat()?.chid?.equals("temp_chid", ignoreCase = true) == true
                || getChat()?.isTriggeredChat == true)
                && !LiveChatUtil.isFormContextStarted())

        // Intents carrying "sentmail" skip this reload, but they still pass through the later
        // blocks.
        if (canLoadChat && !intent.hasExtra("sentmail")) {
            val updatedChat = withContext(Dispatchers.IO) {
                LiveChatUtil.getChat(chid)
            }
            // A failed lookup keeps the existing chat, but the current chat id is still set to the
            // intent's chid.
            if (updatedChat != null) {
                chat = updatedChat
            }
            LiveChatUtil.setCurrentChatID(chid)
            // Storing the loaded chid as the department id makes later broadcasts for this chid
            // count as the current chat.
            if (isNotNull(getChat()) && isNotNull(getChat()?.chid)) {
                updateDepartmentId(getChat()?.chid)
            }
        }

        // The second pass runs only for a non-empty convId that matches the fragment's
        // conversationId or, ignoring case, the loaded chat's convID. It can switch the chat even
        // when no chid was sent.
        if (!convId.isNullOrEmpty() && ((isNotNull(conversationId) && conversationId == convId)
                    || (isNotNull(getChat()) && getChat()?.convID.equals(convId, ignoreCase = true)))
        ) {
            val chatByConvId = withContext(Dispatchers.IO) {
                LiveChatUtil.getChatFromConvID(convId)
            }
            if (chatByConvId != null) {
                chat = chatByConvId
            }
            if (isNotNull(getChat()) && isNotNull(getChat()?.chid)) {
                updateDepartmentId(getChat()?.chid)
            }
        }

        // The third pass reloads only when the intent's chid matches the chat loaded so far,
        // ignoring case, and then refreshes the subtitle.
        if (isNotNull(getChat()) && chid.equals(getChat()?.chid, ignoreCase = true)) {
            val chatByChid = withContext(Dispatchers.IO) {
                LiveChatUtil.getChat(chid)
            }
            if (chatByChid != null) {
                chat = chatByChid
            }
            fragment.updateSubtitle()
        }

        // The adapter is always given the latest chat. The full notifyDataSetChanged runs only
        // when the status differs from the value captured at the start, e.g. a status change from
        // 2 to 4.
        if (isNotNull(getChat())) {
            chatViewModel.setAndRefreshCurrentConversationData(getChat()!!.convID, getChat()!!.chid)
            messagesAdapter?.updateChat(getChat())
            if (chatStatus != getChat()?.status) {
                messagesAdapter?.notifyDataSetChanged()
            }
        }

        // Event-specific handling applies only to the chat now loaded, and it ends with a return.
        // The "offlinecase" block below is therefore reached only for broadcasts about other
        // chats.
        if (isNotNull(getChat()) && chid.equals(getChat()?.chid, ignoreCase = true)) {
            // For an ended chat, the message actions, timer, input, dialogs, typing state, pending
            // holders, countdown and keyboard are all cleared first. Only then are the views
            // refreshed, the list rebound and onChatEnded called.
            if (intent.hasExtra("endchat")) {
                chatViewModel.resetMessageActionState()
                chatViewHolder.timerLayout.visibility = View.GONE
                resetChatInput()
                dismissDialogs()
                clearTypingState()
                attachmentHolder?.cancel()
                inputViewHolder?.cancel()
                countdownTimer?.cancel()
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
                fragment.refreshViews()
                messagesAdapter?.notifyDataSetChanged()
                onChatEnded()
            } else if (intent.hasExtra("sentmail")) {
                // The boolean value of "sentmail" chooses between the success and failure toast.
                // The chat is refreshed in both cases.
                if (intent.getBooleanExtra("sentmail", false)) {
                    Toast.makeText(
                        fragment.context,
                        R.string.livechat_messages_email_success,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        fragment.context,
                        R.string.livechat_messages_email_failure,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                fragment.refreshChat()
            } else if (intent.hasExtra("StartWaitingTimer")) {
                // The countdown starts only when both the chat's start time and the configured
                // waiting time are positive. Otherwise the queue is hidden and the countdown
                // cancelled only for a chat that cannot show the queue, and is left as it was for
                // one that can.
                getChat()?.let { chat ->
                    if (chat.waitingTimerStartTime > 0L && LiveChatUtil.getChatWaitingTime() > 0L) {
                        fragment.startCountdown(
                            chat.waitingTimerStartTime,
                            LiveChatUtil.getChatWaitingTime().toLong()
                        )
                    } else if (!chat.canShowQueue()) {
                        chatViewHolder.queueParent.visibility = View.GONE
                        countdownTimer?.cancel()
                    }
                }
                fragment.refreshViews()
            } else if (!intent.hasExtra("EndWaitingTimer") && !intent.hasExtra("show_connected_to_banner")) {
                fragment.refreshViews()
            } else {
                // At least one of the two flags is present here. The attachment holder is
                // cancelled only for EndWaitingTimer.
                if (intent.hasExtra("EndWaitingTimer")) {
                    attachmentHolder?.cancel()
                }
                fragment.refreshViews()
                // The banner is shown after the refresh, and only when an attender name was sent.
                if (intent.hasExtra("show_connected_to_banner")
                    && isNotNull(intent.getStringExtra("attender_name"))
                ) {
                    showConnectedToBanner(true, intent.getStringExtra("attender_name"))
                }
            }

            // The consent prompt is evaluated after whichever branch above ran, so it can follow
            // any of those events.
            if (intent.getBooleanExtra("istranslated", false)) {
                val lang = intent.getStringExtra("lang")
                val consentText =
                    SpannableString(fragment.getString(R.string.livechat_gdpr_googletranslate_concent))
                val learnMore = fragment.getString(R.string.livechat_gdpr_learnmore)
                val policyUrl = LiveChatUtil.getGoogleTranslateConsentPolicyUrl()
                val message: SpannableString
                if (!TextUtils.isEmpty(policyUrl)) {
                    // Worked example: a 10-character consent text and a 10-character learn-more
                    // label give a 21-character message. Both spans then cover indices 11 to 21,
                    // which is just the label after the joining space.
                    message = SpannableString("$consentText $learnMore")
                    message.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)))
                            }
                        },
                        consentText.length + 1,
                        message.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    message.setSpan(
                        ForegroundColorSpan(ThemeUtils.getAccentColor(fragment.activity)),
                        consentText.length + 1,
                        message.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                } else {
                    // Without a policy URL the dialog shows only the consent text, with no link.
                    message = consentText
                }
                // Accepting sends a true update only when the consent config equals 2. Declining
                // always sends false. Both use the chat's visitor id, which is read when the
                // button is pressed.
                MobilistenAlertDialog.show(
                    fragment.activity,
                    fragment.getString(R.string.livechat_gdpr_googletranslate_concent_title),
                    message,
                    fragment.getString(R.string.livechat_gdpr_chatconsent_accept),
                    DialogInterface.OnClickListener { _, _ ->
                        if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
                            TranslateConsentUpdater(getChat()?.visitorid, lang, true).execute()
                        }
                    },
                    DialogInterface.OnClickListener { _, _ ->
                        TranslateConsentUpdater(getChat()?.visitorid, lang, false).execute()
                    },
                    fragment.getString(R.string.livechat_gdpr_chatconsent_decline),
                    ThemeUtils.getColorAttribute(fragment.activity, R.attr.siq_chillie_red),
                    null,
                    null,
                    false
                )
            }
            return
        }

        // This reload runs on the current dispatcher, not inside withContext. Its result replaces
        // the chat even if the lookup returns null.
        if (intent.hasExtra("offlinecase")) {
            chat = LiveChatUtil.getChat(chid)
            fragment.refreshViews()
        }
    } else if (isNotNull(msg) && msg.equals("refreshchatlist", ignoreCase = true)) {
        // A chat-list refresh redraws the chat and the bottom view without reloading the record
        // here.
        fragment.refreshChat()
        fragment.handleBottomView()
    } else if (msg != null && msg.equals("appstatus", ignoreCase = true)) {
        updateOfflineMessage()
    } else if (msg == "triggered_chat") {
        val botId = intent.getStringExtra("bot_id")
        val botName = intent.getStringExtra("bot_name")
        val triggerIntelligently = intent.getBooleanExtra("is_intelligent_trigger", false)
        LiveChatUtil.log(
            "AnnonId 1 ChatFragment received ${botId} ${UtsHelper.getWaitingChatDetails(conversationId)} ${
                intent.getBooleanExtra(
                    "has_to_wait", false
                )
            }"
        )
        // When the trigger has to wait, the bot details are stored under the current
        // conversationId before waitForTriggerIfNeeded is called.
        if (intent.getBooleanExtra("has_to_wait", false)) {
            UtsHelper.setWaitingChatDetails(
                conversationId, WaitingChatDetails(
                    botId, botName, triggerIntelligently
                )
            )
            fragment.waitForTriggerIfNeeded()
            return
        } else {
            // Without a forced load or an acknowledgement key, the stored waiting bot must match.
            // Example: a waiting bot "b1" and an intent for "b2" without intelligent triggering
            // returns with nothing changed.
            if (!intent.getBooleanExtra(
                    "must_force_load_triggered_chat", false
                ) && intent.getStringExtra("acknowledgement_key").isNullOrEmpty()
            ) {
                if (UtsHelper.getWaitingChatDetails(conversationId)?.botId != botId && !triggerIntelligently) {
                    return
                }
                // On a match, the waiting details are cleared and the conversation is
                // acknowledged. The running job is cancelled and the input is re-enabled at full
                // opacity.
                UtsHelper.removeWaitingChatDetails(conversationId)
                acknowledgeMessage(conversationId)
                coroutineJob?.cancel()
                chatViewHolder.messageEditText?.isEnabled = true
                chatViewHolder.textFileInputLayout.alpha = 1.0f
                return
            }
            // Reached when a load is forced or a key is present. The key is passed as it is, even
            // if it is null because only the force flag was set.
            acknowledgeMessage(intent.getStringExtra("acknowledgement_key"))
            return
        }
    } else if (msg != null && msg.equals(
            "validate_conversation_for_deletion", ignoreCase = true
        )
    ) {
        // Validation is launched in the lifecycle scope and not awaited, so this handler returns
        // before it finishes.
        lifecycleScope.launch { validateConversationForDeletion() }
    } else {
        // Every remaining command is ignored while the loaded chat has status 4.
        if (getChat() != null && getChat()?.status == 4) {
            return
        }
        if (msg != null && msg.equals("closeui", ignoreCase = true)) {
            // Any failure while finishing the activity is logged rather than thrown.
            try {
                fragment.activity?.finish()
            } catch (th: Throwable) {
                LiveChatUtil.log(th)
            }
        } else if (msg != null && msg.equals(
                "checkandshareScreenshot",
                ignoreCase = true
            )
        ) {
            fragment.checkAndShareScreenshot()
        } else if (msg != null && msg.equals("setTitle", ignoreCase = true)) {
            fragment.updateSubtitle()
        } else if (msg != null && msg.equals(
                "chattimerstart",
                ignoreCase = true
            )
        ) {
            val endtimestart = intent.getStringExtra("endtimerstart")
            val endtimertime = intent.getStringExtra("endtimertime")
            val chid = intent.getStringExtra("chid")
            // Both timer values arrive as strings and are converted with the safe parsers.
            fragment.startCountdownTimer(toLongSafely(endtimestart), toIntSafely(endtimertime))
            // After starting the timer, a "refreshchat" broadcast is sent for the same chid under
            // the "receivelivechat" action. It is skipped if the application manager or its
            // application is null.
            val refreshIntent = Intent("receivelivechat")
            refreshIntent.putExtra("message", "refreshchat")
            refreshIntent.putExtra("chid", chid)
            ZohoLiveChat.getApplicationManager()?.application?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(refreshIntent)
            }
        } else if (msg != null && msg.equals(
                "endchattimer",
                ignoreCase = true
            )
        ) {
            // Because && binds tighter than ||, this matches when the department id equals
            // "chat_id", or when conversationId equals "acknowledgement_key".
            if (getDepartmentId() != null && getDepartmentId() == intent.getStringExtra("chat_id") || conversationId != null && conversationId == intent.getStringExtra(
                    "acknowledgement_key"
                )
            ) {
                chatViewHolder.timerLayout.visibility = View.GONE
                inputViewHolder?.cancel()
                // The lookup uses the department id when it is the chat that was named, and the
                // acknowledgement key otherwise. The key lookup is not wrapped in withContext.
                if (!getDepartmentId().isNullOrEmpty() && getDepartmentId() == intent.getStringExtra("chat_id")
                ) {
                    chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(getDepartmentId()) }
                } else {
                    chat = LiveChatUtil.getChatFromConvID(
                        intent.getStringExtra(
                            "acknowledgement_key"
                        )
                    )
                }
                // The chat is then reloaded once more by its own chid on IO before its end timer
                // is closed and the screen refreshed.
                chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(getChat()?.chid) }
                getChat()?.let { CursorUtility.endChatTimerAsync(it.chid) }
                fragment.refreshChat()
            } else {
                return
            }
        } else if (msg != null && msg.equals("ontyping", ignoreCase = true)) {
            val chid = intent.getStringExtra("chid")
            val typing = intent.getBooleanExtra("typing", false)
            // Typing is matched against the chat's rchatid, not its chid, and is shown only for
            // statuses other than 3 and 4. Any other typing event clears the subtitle, including
            // events for other chats.
            if (isNotNull(getChat()) && chid != null && chid.equals(
                    getChat()?.rchatid, ignoreCase = true
                ) && typing && (getChat()?.status != 4) && (getChat()?.status != 3)
            ) {
                toolbar?.let { setToolbarSubtitle(it, R.string.livechat_messages_operator_typing) }
            } else {
                toolbar?.subtitle = null
            }
        } else if (msg != null && msg.equals("wmsconnect", ignoreCase = true)) {
            fragment.updateSendButton(false)
            fragment.updateAttachmentButton()
            actionBar?.subtitle = null
            fragment.refreshChat()
            if (AppPrefs.isConnected()) {
                chatViewHolder.noInternetLayout.visibility = View.GONE
                // The transcript resync needs a visitor id or status 7. The conversation id is
                // passed twice, and it is never treated as the initial call.
                if (isNotNull(getChat()?.visitorid) || getChat()?.status == 7) {
                    chatViewModel.syncMessagesTranscript(
                        getChat()!!.convID,
                        getChat()!!.convID,
                        getChat()!!.chid,
                        getChat()!!.visitorid,
                        isInitialCall = false,
                        syncType = SyncMessagesTranscriptUseCase.MessageSyncType.Reconnection
                    )
                }
                // The list is redrawn from the view model's current state whether or not a resync
                // was started.
                fragment.onMessagesLoaded(chatViewModel.messagesStateFlow.value)
            } else {
                chatViewHolder.noInternetLayout.visibility = View.VISIBLE
            }
        } else if (msg != null && msg.equals("networkstatus", ignoreCase = true)) {
            // Unlike "wmsconnect", this updates the bottom view instead of refreshing the chat.
            fragment.handleBottomView()
            if (AppPrefs.isConnected()) {
                chatViewHolder.noInternetLayout.visibility = View.GONE
                // Here the sync counts as the initial call until the view model reports that its
                // first transcript call has completed.
                if (isNotNull(getChat()?.visitorid) || getChat()?.status == 7) {
                    chatViewModel.syncMessagesTranscript(
                        getChat()?.convID,
                        getChat()?.convID,
                        getChat()!!.chid,
                        getChat()?.visitorid,
                        isInitialCall = !chatViewModel.isInitialTranscriptCallCompleted,
                        syncType = SyncMessagesTranscriptUseCase.MessageSyncType.Reconnection
                    )
                }
                fragment.onMessagesLoaded(chatViewModel.messagesStateFlow.value)
            } else {
                chatViewHolder.noInternetLayout.visibility = View.VISIBLE
            }
        }
    }
}
