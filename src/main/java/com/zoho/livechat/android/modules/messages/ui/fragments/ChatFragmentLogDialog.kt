/*
 * Shows a choice dialog that lists the given logs. A private handler receives its button clicks
 * and either sends that same list through the chat view model or just dismisses the dialog.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import extensions.FileUtils
import views.ChoiceDialog

private fun onLogDialogClick(
    fragment: ChatFragment,
    selectedLogs: ArrayList<String>,
    dialog: DialogInterface,
    which: Int
) {
    // The positive button sends only when both the visitor id and the chat id pass the null check,
    // and the dialog is dismissed either way. Any other button value is ignored.
    when (which) {
        DialogInterface.BUTTON_POSITIVE -> {
            if (FileUtils.isNotNull(fragment.getChat()?.visitorid)) {
                if (FileUtils.isNotNull(fragment.getChat()?.chid)) {
                    fragment.getChatViewModel().sendLog(
                        fragment.getChat()?.visitorid!!, fragment.getChat()?.convID,
                        fragment.getChat()?.chid!!, selectedLogs
                    )
                }
            }
            dialog.dismiss()
        }
        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
    }
}

internal suspend fun ChatFragment.showLogDialog(logs: ArrayList<String>) {
    val logDialog = ChoiceDialog(
        activity
    ) { dialog, which -> onLogDialogClick(this@showLogDialog, logs, dialog, which) }
    logDialog.setItems(logs)
    logDialog.showDialog()
}
