/*
 * Leaves the message reader screen. A non-empty message is first shown as a long toast, then the
 * back stack is popped up to and including the MESSAGES_READER entry, and exceptions from either
 * step are swallowed.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.widget.Toast
import androidx.fragment.app.FragmentManager

class CloseThisScreenTask(
    private val message: String,
    private val fragment: MessageReaderFragment
) {

    fun run() {
        if (message.isNotEmpty()) {
            try {
                Toast.makeText(fragment.activity, message, Toast.LENGTH_LONG).show()
            } catch (t: Exception) {
            }
        }

        try {
            fragment.fragmentManager?.popBackStack("MESSAGES_READER", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (t: Exception) {
        }
    }

}
