/*
 * Applies a reply's ApiResponse to the reader screen. Success closes the screen with the
 * sent_successfully text, and failure shows a long failure toast.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.content.Context
import android.view.View
import android.widget.Toast
import app.net.ApiResponse
import com.calvelia.nfresponder.apis.R
import util2.StringResolver

class ReplyResultHandler(
    private val response: ApiResponse,
    private val fragment: MessageReaderFragment,
    private val context: Context,
    private val view: View
) {
    fun run() {
        if (response.isSuccessful) {
            fragment.closeThisScreen(
                StringResolver.getString(fragment, R.string.sent_successfully)
            )
        } else {
            Toast.makeText(context, R.string.failed_to_send_reply, Toast.LENGTH_LONG).show()
        }

        // These steps run after either branch, so a failed send leaves the send view enabled and
        // the fragment no longer busy.
        view.isEnabled = true

        fragment.busy(false)
    }

}
