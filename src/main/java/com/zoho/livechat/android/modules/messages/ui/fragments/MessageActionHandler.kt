/*
 * Routes an action picked for a chat message to the code that handles it. Edit and reply reopen
 * the fragment's message actions UI, and copy passes the message text to LiveChatUtil.copyText.
 * Delete asks for confirmation in a dialog and then removes the message locally or from the
 * server, while retry hands the message back to the fragment. An instance is passed around as a
 * plain function of MessageOperationData, and every call works through the fragment it was built
 * with.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import com.zoho.livechat.android.modules.messages.ui.bottomsheets.MessageActionsBottomSheet.MessageOperationData
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import extensions.hasUniqueId

class MessageActionHandler(
    private val fragment: ChatFragment
) : Function1<MessageOperationData, Unit> {

    override fun invoke(messageOperationData: MessageOperationData) {
        when (messageOperationData.action) {
            // Edit and Reply share one path: the whole operation data, action included, goes to
            // showMessageActions.
            MessageAction.Edit, MessageAction.Reply -> {
                fragment.showMessageActions(messageOperationData)
            }
            // Content is copied, falling back to comment when content is null; with no message, or
            // both null, nothing is copied.
            MessageAction.Copy -> {
                (messageOperationData.message?.content
                    ?: messageOperationData.message?.comment)?.let { content ->
                    LiveChatUtil.copyText(content)
                }
            }
            MessageAction.Delete -> {
                // The dialog needs an attached activity, so a detached fragment makes Delete do
                // nothing instead of letting requireActivity throw.
                if (fragment.activity != null) {
                    MobilistenAlertDialog.showDialog(
                        fragment.requireActivity(),
                        fragment.getString(R.string.mobilisten_delete_message_alert_dialog_title),
                        fragment.getString(
                            if (hasUniqueId(messageOperationData.message?.uniqueID)) {
                                // A message with a unique id gets this prompt; one without gets
                                // the other prompt variant.
                                R.string.mobilisten_delete_message_alert_dialog_message
                            } else {
                                R.string.mobilisten_delete_local_message_alert_dialog_message
                            }
                        ),
                        fragment.getString(R.string.mobilisten_delete_message_alert_dialog_positive_button),
                        { dialog, _ -> // Positive button click
                            dialog.dismiss()
                            // Three cases: no conversationId deletes by chatId and id; a
                            // conversation message with Failure status deletes the same way but
                            // passes true; otherwise the message is deleted from the remote side
                            // by conversationId and uniqueID.
                            messageOperationData.message?.let { message ->
                                if (message.conversationId != null) {
                                    if (message.status == Message.Status.Failure) {
                                        fragment.chatViewModel.deleteMessage(
                                            message.chatId,
                                            message.id,
                                            true
                                        )
                                    } else {
                                        fragment.chatViewModel.deleteMessageFromRemote(
                                            message.conversationId,
                                            message.uniqueID
                                        )
                                    }
                                } else {
                                    fragment.chatViewModel.deleteMessage(
                                        message.chatId,
                                        message.id
                                    )
                                }
                            }
                        },
                        ThemeUtils.getColorAttribute(fragment.activity, R.attr.siq_chillie_red), // positiveButtonTextColor
                        fragment.getString(R.string.mobilisten_delete_message_alert_dialog_negative_button),
                        { dialog, _ ->
                            dialog.dismiss()
                        },
                        isCancelable = true
                    )
                }
            }
            // Retry is skipped when the operation data carries no message.
            MessageAction.Retry -> {
                messageOperationData.message?.let { message ->
                    fragment.onRetry(message)
                }
            }
            else -> {
                // Any other action is only logged, so a new MessageAction value does nothing here
                // until a branch handles it.
                LiveChatUtil.log("Unhandled message action: ${messageOperationData.action}")
            }
        }
    }
}
