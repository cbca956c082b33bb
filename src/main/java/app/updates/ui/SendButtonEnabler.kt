package app.updates.ui

import android.app.AlertDialog
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher

/** Enables the send button of [dialog] when the watched text is not empty */
class SendButtonEnabler(private val dialog: AlertDialog) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        // If text of s is empty, then TextUtils.isEmpty(s) will return true, so then isEnabled will be false
        // If text of s is not empty, then isEnabled will be true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !TextUtils.isEmpty(s)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
