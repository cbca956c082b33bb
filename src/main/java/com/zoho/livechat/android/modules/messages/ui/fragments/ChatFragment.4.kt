package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.util.Base64
import android.util.Patterns
import android.view.View
import android.view.animation.Animation
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.constants.SalesIQConstants
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.livechat.android.utils.ThemeUtils
import extensions.ViewBackgroundUtil
import extensions.isNotNull
import extensions.isNotNullOrEmpty
import images.ImageLoader
import listeners.AttachmentActions
import listeners.ChatActionsListener
import listeners.ConversationEventsListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import listeners.MessageActionsListener
import result.ResultLauncher
import threads.SendEmailThread
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatCountdownTimer
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment(),
    View.OnClickListener, TextWatcher, AttachmentActions, ChatActionsListener,
    View.OnTouchListener,
    InputCardListener, MessageActionsListener, GetMessageUseCase,
    ConversationEventsListener {

    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var messagesAdapter: MessagesAdapter? = null
    private var chat: SalesIQChat? = null
    private var actionBar: androidx.appcompat.app.a_2? = null
    private var toolbar: Toolbar? = null
    private var handler: Handler? = null
    private var refreshHandler: Handler? = null
    private var inputViewHolder: MenuViewHolder? = null
    private var chatInputHolder: AttachmentViewHolder? = null
    private var attachmentHolder: ChatCountdownTimer? = null

    // Set while the connected banner is being shown
    private var inputFocused = false
    private var pendingText: String = ""
    private var isTyping = false

    private var fileLauncher: ResultLauncher<Intent>? = null

    class MessageWithOffset(val message: Message, val offset: Int)

    /**
     * Every message posted to this handler, whatever its content, re-runs handleBottomView on the
     * main looper.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private fun handleConnectedToBannerVisibility(
        showBanner: Boolean = false,
        attenderName: String? = null
    ) {
        // Runs on lifecycleScope, so it is tied to the fragment's lifecycle. While inputFocused is
        // true, a repeat call only refreshes the banner text and does not restart the
        // show-and-hide timing.
        lifecycleScope.launch {
            if (inputFocused) {
                // With no attender name from the argument or the chat, the coroutine ends and
                // leaves the banner as it is.
                val name = attenderName ?: chat?.attenderName
                    ?: return@launch
                // Read before the banner text changes, so the check reflects the list as it was.
                // Messages are refreshed only when the first position was showing.
                val isFirstItemVisible = getFirstVisiblePosition() == 0
                chatViewHolder.updateConnectedBanner(
                    withContext(Dispatchers.IO) {
                        bannerMessageForActiveChat(name)
                    }
                )
                if (isFirstItemVisible) {
                    refreshMessages()
                }
            } else if (!showBanner) {
                chatViewHolder.getConnectedBanner().visibility = View.GONE
            } else {
                val banner = chatViewHolder.getConnectedBanner()
                val name = attenderName ?: chat?.attenderName
                if (name != null) {
                    val isFirstItemVisible = getFirstVisiblePosition() == 0
                    chatViewHolder.updateConnectedBanner(
                        withContext(Dispatchers.IO) {
                            bannerMessageForConnectedBanner(name)
                        }
                    )
                    if (isFirstItemVisible) {
                        refreshMessages()
                    }
                }
                // Set before the delays and cleared only after the banner is hidden. Calls made in
                // that window take the text-only branch above.
                inputFocused = true
                banner.visibility = View.VISIBLE
                (animationLazy.value as Animation?)?.let {
                    banner.startAnimation(it)
                }
                // The banner stays up for 4000 ms. The slide-up then gets 300 ms before the view
                // is hidden, so it is gone about 4.3 s after it appeared.
                delay(4000L)
                (slideUpAnimation.value as Animation?)?.let {
                    banner.startAnimation(it)
                }
                delay(300L)
                banner.visibility = View.GONE
                inputFocused = false
            }
        }
    }

    companion object {

        /**
         * All three resend handlers dismiss the dialog and request the attachment again.
         */
        private fun onResendDialogPositive(fragment: ChatFragment, message: Message, di: DialogInterface, which: Int) {
            di.dismiss()
            fragment.onAttachmentRequest(message)
        }

        private fun onResendDialogNegative(fragment: ChatFragment, message: Message, di: DialogInterface, which: Int) {
            di.dismiss()
            fragment.onAttachmentRequest(message)
        }

        private fun onResendDialogClick(fragment: ChatFragment, message: Message, di: DialogInterface?, which: Int) {
            di?.dismiss()
            fragment.onAttachmentRequest(message)
        }

        private fun confirmEmailAndSend(
                input: EditText,
                fragment: ChatFragment,
                di: DialogInterface,
                which: Int
        ) {
            LiveChatUtil.hideKeyboard(input)
            val emailId = input.text.toString()
            // Requires a non-blank value that contains an email pattern match. Anything else only
            // shows a toast.
            if (emailId.trim().isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailId.trim()).find())
                MobilistenAlertDialog.show(
                        fragment.context,
                        null,
                        fragment.getString(R.string.livechat_gdpr_emailconfirm, emailId),
                        fragment.getString(R.string.livechat_gdpr_emailconfirm_send),
                        { dialog, button -> updateVisitorEmail(emailId, fragment, dialog, button) },
                        null,
                        fragment.getString(R.string.livechat_gdpr_emailconfirm_change),
                        { dialog, button -> onChangeEmailClicked(fragment, dialog, button) }
                )
            else Toast.makeText(
                    fragment.context,
                    R.string.livechat_messages_email_wrong,
                    Toast.LENGTH_SHORT
            ).show()
        }

        private fun updateVisitorEmail(emailId: String, fragment: ChatFragment, di: DialogInterface, which: Int) {
            val list = ArrayList<String>()
            list.add(emailId)
            // The transcript request carries a single-address list. The chat and visitor ids are
            // null when there is no chat.
            SendEmailThread(fragment.chat?.chid, fragment.chat?.visitorid, list, ChatCallback(fragment)).start()
        }

        private fun onChangeEmailClicked(fragment: ChatFragment, di: DialogInterface, which: Int) {
            fragment.showEmailTranscriptDialog()
        }

        private fun showConversationDeletedDialog(errorCode: Int, fragment: ChatFragment) {
            val msg: String
            val btnMsg: String
            // Only INVALID_CONVERSATION_ID gives non-empty texts. For any other code both stay
            // empty and no dialog appears.
            if (errorCode == SalesIQConstants.Error.Codes.INVALID_CONVERSATION_ID.code) {
                msg = fragment.getString(R.string.mobilisten_conversation_deleted)
                btnMsg = fragment.getString(R.string.mobilisten_common_okay)
                fragment.chat?.status = 4
            } else {
                msg = ""
                btnMsg = ""
            }
            if (msg.isNotEmpty() && btnMsg.isNotEmpty()) {
                if (isNotNull(fragment.view)) {
                    LiveChatUtil.hideKeyboard(fragment.view)
                }
                // Pressing the button and dismissing the dialog both finish the activity.
                fragment.showAlertDialog(msg, btnMsg,
                    { di, which -> finishActivityOnClick(fragment, di, which) },
                    { di -> finishActivityOnDismiss(fragment, di) })
            }
        }

        private fun onEmailDialogShow(
            dialog: AlertDialog,
            fragment: ChatFragment,
            linearLayout: LinearLayout,
            input: EditText,
            di: DialogInterface
        ) {
            // -1 is DialogInterface.BUTTON_POSITIVE, tinted with the theme accent.
            dialog.getButton(-1).setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.colorAccent))
            // Deferred by 80 ms so focus and the keyboard request run after the dialog has been
            // shown.
            linearLayout.postDelayed({ focusAndShowKeyboard(input) }, 80L)
        }

        private fun finishActivityOnClick(fragment: ChatFragment, di: DialogInterface, which: Int) {
            fragment.activity?.finish()
        }

        private fun focusAndShowKeyboard(input: EditText) {
            input.requestFocus()
            input.performClick()
            LiveChatUtil.showKeyboard(input)
        }

        private fun finishActivityOnDismiss(fragment: ChatFragment, di: DialogInterface) {
            fragment.activity?.finish()
        }

        /**
         * Preview source order: the local file if it is non-empty, then the display card image,
         * then the card data image. If none exists, the Base64 blur image is used, and failing
         * that the view is hidden.
         */
        private fun loadMessageImage(message: Message?, chatViewHolder: ChatViewHolder) {
            var previewInfo : Any? = null
            val localFilePath = message?.extras?.localFilePath
            if(localFilePath != null){
                val localFile = File(localFilePath)
                if(localFile.length() > 0){
                    previewInfo = localFile
                }
            }
            if(previewInfo == null){
                previewInfo = message?.meta?.displayCard?.image
            }
            if(previewInfo == null){
                previewInfo = message?.meta?.cardData?.value?.image
            }
            if(previewInfo != null) {
                ImageLoader.loadImage(chatViewHolder.getEditOrReplyPreviewImage(),previewInfo,null,false,false,
                    object : vc.e_2<Drawable> {
                        // A failed load hides the preview view instead of leaving it empty.
                        override fun b(e: GlideException?, model: Any?, target: wc.i_2<Drawable>, isFirstResource: Boolean): Boolean {
                            ViewBackgroundUtil.hide(chatViewHolder.getEditOrReplyPreviewImage())
                            return true
                        }

                        override fun a(resource: Drawable, model: Any, target: wc.i_2<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            ViewBackgroundUtil.show(chatViewHolder.getEditOrReplyPreviewImage())
                            return false
                        }
                    },null,null)
            }else {
                if (isNotNullOrEmpty(message?.attachment?.blurImage)) {
                    // The blur image is stored as Base64 and is decoded before being turned into a
                    // bitmap.
                    val bytes : ByteArray = message?.attachment?.blurImage.let { Base64.decode(it, Base64.DEFAULT) }
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let {
                        WeakReference(it)
                    }
                    chatViewHolder.getEditOrReplyPreviewImage().setImageBitmap(bmp.get())
                    ViewBackgroundUtil.show(chatViewHolder.getEditOrReplyPreviewImage())
                } else ViewBackgroundUtil.hide(chatViewHolder.getEditOrReplyPreviewImage())
            }
        }

        /**
         * If granted, the picture is taken. If a rationale can still be shown, a toast is enough.
         * Otherwise the permission dialog is opened.
         */
        private fun onCameraPermissionResult(fragment: ChatFragment, granted: Boolean){
            if (granted)
                fragment.takePicture()
            else if (fragment.shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA))
                MobilistenUtil.showToast(R.string.mobilisten_permission_camera_denied, Toast.LENGTH_SHORT)
            else PermissionUtil.showPermissionDialog(
                fragment.activity,
                305,
                fragment.resources.getString(R.string.livechat_permission_camera)
            )
        }
    }

    private fun handleChatError(chatId: String, errorCode: Int){
        // Errors for any chat other than the one shown are ignored. Only INVALID_CONVERSATION_ID
        // deletes the stored conversation.
        if(isNotNull(chat) && chat?.chid == chatId){
            if(errorCode == SalesIQConstants.Error.Codes.INVALID_CONVERSATION_ID.code){
                CursorUtility.deleteConversation(ZohoLiveChat.getApplicationManager()?.getContext()?.contentResolver, LiveChatUtil.getString(chat?.visitorid), chatId, true, false)
            }
            // Posted to the UI thread because the dialog touches views. If the fragment has no
            // activity, no dialog is shown.
            activity?.runOnUiThread { showConversationDeletedDialog(errorCode, this@ChatFragment) }
        }
    }

    /**
     * The remaining time is multiplied by 1000 for milliseconds, with ticks every 1000 ms. For
     * example, 30 remaining gives 30000 ms. Nothing starts when the remaining time is zero or
     * less.
     */
    private fun startCountdownTimer(startTime: Long, endTime: Int) {
        if (LiveChatUtil.getTimeRemaining(startTime, endTime) > 0) {
            if(isNotNull(inputViewHolder)){
                // Any running instance is cancelled before it is replaced, so the old one stops
                // ticking.
                inputViewHolder?.cancel()
            }
            inputViewHolder = MenuViewHolder(LiveChatUtil.getTimeRemaining(startTime, endTime) * 1000, 1000L)
            inputViewHolder?.setListener(this@ChatFragment)
            inputViewHolder?.start()
        }
    }
}
