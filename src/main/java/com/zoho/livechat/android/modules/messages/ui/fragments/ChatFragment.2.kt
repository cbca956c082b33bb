package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder
import adapters.DepartmentAdapter
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.DepartmentUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.OfflineMessageUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.livechat.android.utils.ThemeUtils
import listeners.AttachmentActions
import listeners.ChatActions
import listeners.GetMessageUseCase
import listeners.InputCardListener
import listeners.MenuActions
import listeners.MessageActions
import display.AppPrefs
import launcher.ResultLauncher
import extensions.FileUtils
import extensions.ViewBackgroundUtil

class ChatFragment : BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    AttachmentActions,
    MenuActions,
    View.OnTouchListener,
    InputCardListener,
    MessageActions,
    GetMessageUseCase,
    ChatActions {
    private var messagesAdapter: MessagesAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var chat: SalesIQChat? = null

    private lateinit var chatViewHolder: ChatViewHolder
    private var pendingText: String = ""
    private lateinit var cameraPermissionLauncher: ResultLauncher<String>
    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private var overlayView: View? = null
    private var handler: Handler? = null
    private var refreshHandler: Handler? = null
    private var inputViewHolder: MenuViewHolder? = null
    private var chatInputHolder: AttachmentViewHolder? = null
    private var mediaUri: Uri? = null
    private var isTyping: Boolean = false
    private var pendingCount: Int = 0
    private var chatId: String? = null
    private var autoScrollEnabled = false

    class MessageWithOffset(val message: Message, val offset: Int)

    /**
     * Handler bound to the main looper, so handleBottomView runs on the UI thread whichever thread
     * posts to it.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private fun showAlertDialog(
        content: String,
        positiveButtonContent: String,
        positiveButtonOnclickListener: DialogInterface.OnClickListener,
        onDismissListener: DialogInterface.OnDismissListener
    ) {
        MobilistenAlertDialog.show(
            context,
            content = content,
            positiveButtonContent = positiveButtonContent,
            positiveButtonOnclickListener = positiveButtonOnclickListener,
            onDismissListener = onDismissListener
        )
    }

    /**
     * autoScrollEnabled records whether the layout listener is attached, so repeated calls add it
     * only once.
     */
    private fun registerGlobalLayoutListener() {
        if (!autoScrollEnabled) {
            chatViewHolder.messagesRecycler.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            autoScrollEnabled = true
        }
    }

    /**
     * The badge shows when there is no chat, or when the chat's status is neither 4 nor 3, and
     * canShowAdvertiseBadge also allows it. In every other case it is hidden. Showing it also
     * scrolls the list to the top and refreshes it, if the recycler exists.
     */
    private fun updateAdvertiseBadge() {
        if (chat != null && chat?.status != 4 && (chat == null || chat?.status != 3) && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeParent.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeLayout.setOnClickListener { LiveChatUtil.openUrl("https://www.vendor.example/") }
            if (FileUtils.isNotNull(chatViewHolder.messagesRecycler)) {
                scrollToTopAndRefresh()
            }
        } else if (chat == null && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeParent.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeLayout.setOnClickListener { LiveChatUtil.openUrl("https://www.vendor.example/") }
            if (FileUtils.isNotNull(chatViewHolder.messagesRecycler)) {
                scrollToTopAndRefresh()
            }
        } else {
            ViewBackgroundUtil.hide(chatViewHolder.advertiseBadgeParent)
        }
    }

    /**
     * The chat given as an argument wins. Otherwise the chat stored under "temp_chid" is used,
     * then chatId, then "trigger_temp_chid". If none of these is found, nothing happens.
     */
    private fun prepareChat(chat: SalesIQChat?, message: String?, respondedMessage: Message.RespondedMessage?) {
        this.chat = chat ?: LiveChatUtil.getChat("temp_chid")
        if (this.chat == null) {
            this.chat = LiveChatUtil.getChat(chatId ?: "trigger_temp_chid")
        }
        if (FileUtils.isNotNull(this.chat)) {
            this.chat?.question = message
            val isChatConsentRequired = LiveChatUtil.requireChatGDPRConsent()
            // While chat consent is still required, the conversation is not synced at this point.
            if (!isChatConsentRequired) {
                CursorUtility.syncConversation(this.chat)
            }
            // Chats in status 5 or 6 make their own department query, keyed by this flag and the
            // convID.
            val statusCheck = (this.chat?.status == 6 || this.chat?.status == 5)
            val departments = DepartmentUtils.getDepartments(statusCheck, null, this.chat?.convID)
            val did = this.chat?.getDeptid()
            // A chat that already has a department skips the picker. A status of 6 is moved to 5
            // and synced before the question is sent.
            if (FileUtils.isNotNull(did) && this.chat != null && !did.isNullOrEmpty()) {
                if (this.chat?.status == 6) {
                    this.chat?.status = 5
                    CursorUtility.syncConversation(this.chat)
                }
                val department = DepartmentUtils.getDepartment(this.chat?.getDeptid())
                sendQuestion(this.chat, this.chat?.question, LiveChatUtil.getChatConsentConfig(), department.isAvailable, respondedMessage)
            } else if (departments.size == 1) {
                this.chat?.setDeptid(departments.first().id)
                this.chat?.setDepartmentName(departments.first().name)
                // While consent is pending, the chat is synced only if it has status 6
                if (!isChatConsentRequired || this.chat?.status == 6) {
                    if (this.chat?.status == 6) {
                        this.chat?.status = 5
                    }
                    CursorUtility.syncConversation(this.chat)
                }
                val department = DepartmentUtils.getDepartment(departments.first().id)
                sendQuestion(this.chat, this.chat?.question, LiveChatUtil.getChatConsentConfig(), department.isAvailable, respondedMessage)
            } else {
                // With several departments, a picker dialog is shown. A pick goes to
                // onDepartmentSelected and a cancel goes to onDepartmentDialogCancelled. The
                // builder is null when the fragment has no activity, so no dialog appears.
                if (departments.isNotEmpty()) {
                    val departmentAdapter = DepartmentAdapter(activity, departments)
                    val builder = activity?.let { MobilistenAlertDialog.getBuilder(it) }
                    val layout = RelativeLayout(activity)
                    layout.setPadding(0, 0, 0, AppPrefs.dpToPx(10.0f))
                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    val deptListView = ListView(activity)
                    deptListView.layoutParams = params
                    deptListView.adapter = departmentAdapter
                    deptListView.divider = null
                    layout.addView(deptListView)
                    val dialogTitle = TextView(activity)
                    dialogTitle.setText(R.string.livechat_messages_department)
                    dialogTitle.setPadding(AppPrefs.dpToPx(10.0f), AppPrefs.dpToPx(20.0f), AppPrefs.dpToPx(10.0f), 0)
                    dialogTitle.gravity = Gravity.CENTER
                    dialogTitle.textSize = 20f
                    builder?.setCustomTitle(dialogTitle)
                    builder?.setView(layout)
                    val dialog = builder?.create()
                    // The dialog is passed in so a pick can dismiss it. It is null when there is
                    // no activity.
                    deptListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onDepartmentSelected(deptListView, this, isChatConsentRequired, respondedMessage, dialog, parent, view, position, id) }
                    dialog?.setOnCancelListener { onDepartmentDialogCancelled(this, it) }
                    dialog?.show()
                } else {
                    // With no departments, a chat in status 5 or 6 is kept. Its question is
                    // cleared, it is set to 6, and its Question message is deleted. Any other chat
                    // has its row deleted and is no longer the active chat.
                    if (this.chat?.status == 5 || this.chat?.status == 6) {
                        this.chat?.setQuestion("")
                        this.chat?.setStatus(6)
                        CursorUtility.syncConversation(this.chat)
                        this.chat?.chid?.let {
                            chatViewModel.deleteMessage(it, Message.Type.Question)
                        }
                    } else {
                        val resolver = activity?.contentResolver
                        // The chid is read before the chat is set to null, so the delete must come
                        // first.
                        CursorUtility.delete(resolver, ZohoLDContract.ChatColumns.CONTENT_URI, "CHATID=?", arrayOf(this.chat?.chid))
                        this.chat = null
                        LiveChatUtil.removeActiveChatPKID()
                    }
                    refreshChat()
                }
            }
        }
    }

    /**
     * Does nothing while the fragment is detached. If a rationale is due, dialog 301 is shown, and
     * dismissing it is reported as a result for 302.
     */
    private fun requestCameraPermission() {
        if (activity != null) {
            if (PermissionUtil.shouldShowPermissionDialog("android.permission.CAMERA")) {
                PermissionUtil.showPermissionDialog(activity, 301, activity?.getString(R.string.livechat_permission_camera))
                    .setOnDismissListener { onCameraPermissionDismissed(this, it) }
            } else {
                cameraPermissionLauncher.launch("android.permission.CAMERA")
            }
        }
    }

    /**
     * Decline goes to onPromptConfirmed and cancel goes to onPromptDismissed. Both carry the
     * entered text, so neither loses it.
     */
    private fun showChatConsentDialog(enteredMessage: String, positiveButtonClickListener: DialogInterface.OnClickListener) {
        val chatConsent = SpannableString(getString(R.string.livechat_gdpr_chatconsent))
        val learnMore = getString(R.string.livechat_gdpr_learnmore)
        val chatConsentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
        val consentMessage: SpannableString
        // Without a policy URL, only the plain consent text is shown, with no link.
        if (!TextUtils.isEmpty(chatConsentPolicyUrl)) {
            consentMessage = SpannableString("$chatConsent $learnMore")
            // The "learn more" part opens the consent policy
            consentMessage.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    LiveChatUtil.openUrl(chatConsentPolicyUrl)
                }
            }, chatConsent.length + 1, consentMessage.length, 33)
            consentMessage.setSpan(ForegroundColorSpan(ThemeUtils.getThemeColor(activity)), chatConsent.length + 1, consentMessage.length, 18)
        } else {
            consentMessage = chatConsent
        }
        MobilistenAlertDialog.show(
            context,
            title = getString(R.string.livechat_gdpr_chatconsent_title),
            content = consentMessage,
            positiveButtonContent = getString(R.string.livechat_gdpr_chatconsent_accept),
            positiveButtonOnclickListener = positiveButtonClickListener,
            negativeButtonContent = getString(R.string.livechat_gdpr_chatconsent_decline),
            negativeButtonOnclickListener = DialogInterface.OnClickListener { di, which -> onPromptConfirmed(this, enteredMessage, di, which) },
            negativeButtonTextColorId = ThemeUtils.getAttributeColor(context, R.attr.siq_chillie_red),
            onCancelListener = DialogInterface.OnCancelListener { onPromptDismissed(this, enteredMessage, it) }
        )
    }

    /**
     * The offline note is hidden for chat status 2 or 7, and also 4 when conversations are
     * enabled. It is also hidden when the embed status is set or OfflineMessageUtil forbids it. A
     * null chat matches no status.
     */
    private fun updateOfflineMessage() {
        val conversationEnabled = LiveChatUtil.isConversationEnabled()
        val hideOfflineMessage = if (!conversationEnabled) {
            (chat != null && (chat?.status == 2 || chat?.status == 7)) ||
                LiveChatUtil.getEmbedStatus() || !OfflineMessageUtil.canShowOfflineMessage()
        } else {
            (chat != null && (chat?.status == 2 || chat?.status == 7 || chat?.status == 4)) ||
                LiveChatUtil.getEmbedStatus() || !OfflineMessageUtil.canShowOfflineMessage()
        }
        // The queue layout takes precedence over the offline note.
        if (!hideOfflineMessage && chat?.canShowQueueLayout() != true) {
            chatViewHolder.offlineMessageView.visibility = View.VISIBLE
            chatViewHolder.offlineMessageView.text = context?.let { LiveChatUtil.getOfflineMessage(it) }
            return
        }
        chatViewHolder.offlineMessageView.visibility = View.GONE
    }

    companion object {
        /**
         * Consent is saved before the text is sent.
         */
        private fun onEnteredMessageConfirmed(fragment: ChatFragment, enteredMessage: String, di: DialogInterface, i: Int) {
            ViewBackgroundUtil.hide(fragment.overlayView)
            fragment.saveGdprConsent()
            fragment.sendTextMessage(enteredMessage)
        }

        private fun onCameraPermissionDismissed(fragment: ChatFragment, di: DialogInterface) {
            // Dismissing the camera rationale is reported as request 302, with result code 0 and
            // no data.
            fragment.onActivityResult(302, 0, null)
        }

        private fun onEditTextFocusChanged(fragment: ChatFragment, view: View, hasFocus: Boolean) {
            // layoutManager is null until the list is set up, and then there is nothing to scroll.
            if (hasFocus && fragment.layoutManager != null) {
                fragment.scrollToLatest()
            }
        }

        private fun onMessageBoxClicked(fragment: ChatFragment, v: View) {
            if (fragment.layoutManager != null) {
                fragment.scrollToLatest()
            }
        }

        /**
         * This follows the single-department path: set the department, sync if consent allows or
         * the status is 6 (moving 6 to 5), then send. The dialog closes only after sending.
         */
        private fun onDepartmentSelected(deptListView: ListView, fragment: ChatFragment, isChatConsentRequired: Boolean, respondedMessage: Message.RespondedMessage?, dialog: AlertDialog?, parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            val department = deptListView.getItemAtPosition(position) as Department
            fragment.chat?.setDeptid(department.id)
            fragment.chat?.setDepartmentName(department.name)
            if (!isChatConsentRequired || fragment.chat?.status == 6) {
                if (fragment.chat?.status == 6) {
                    fragment.chat?.status = 5
                }
                CursorUtility.syncConversation(fragment.chat)
            }
            fragment.sendQuestion(fragment.chat, fragment.chat?.question, LiveChatUtil.getChatConsentConfig(), department.isAvailable, respondedMessage)
            dialog?.dismiss()
        }

        /**
         * The typed question goes back into the input only when no overlay is shown. Chats in
         * status 5 or 6 are kept with the question cleared. Any other chat loses its row and the
         * fragment's reference, and the send button is disabled.
         */
        private fun onDepartmentDialogCancelled(fragment: ChatFragment, dialog: DialogInterface) {
            if (fragment.overlayView == null) {
                fragment.setMessageText(fragment.chatViewHolder.msgEditText, fragment.chat?.question)
            }
            if (fragment.chat?.status == 6 || fragment.chat?.status == 5) {
                fragment.chat?.setQuestion("")
            } else {
                fragment.updateSendButton(false)
                fragment.activity?.contentResolver?.let {
                    CursorUtility.delete(it, ZohoLDContract.ChatColumns.CONTENT_URI, "CHATID=?", arrayOf(fragment.chat?.chid))
                }
                fragment.chat = null
            }
        }

        /**
         * The adapter reads the width statically, so every row is rebound once the recycler's
         * measured width changes.
         */
        private fun updateAdapterWidth(fragment: ChatFragment) {
            MessagesAdapter.setRecyclerViewWidth(fragment.chatViewHolder.messagesRecycler.measuredWidth)
            fragment.messagesAdapter?.notifyDataSetChanged()
        }
    }
}
