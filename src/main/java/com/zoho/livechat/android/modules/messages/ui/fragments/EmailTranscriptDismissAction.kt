/*
 * No-argument callback that hides the keyboard for the transcript text field and then dismisses
 * its alert dialog.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.utils.LiveChatUtil

internal class EmailTranscriptDismissAction(private val text: EditText, private val dialog: AlertDialog) : Function0<Unit> {
    override fun invoke() {
        LiveChatUtil.hideKeyboard(text)
        dialog.dismiss()
    }
}
