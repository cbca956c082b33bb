/*
 * Downloads the responses summary for the button's message through the fragment's messagesModel
 * and returns the Uri and String pair, or null. A failure is reported by a toast instead of being
 * rethrown.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.net.Uri
import android.util.Pair
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadJobTask(
    private val fragment: MessageReaderFragment,
    private val activity: FragmentActivity,
    private val button: MessageReaderFragment.OnDownloadButton
) {

    // Background work
    fun run(): Pair<Uri, String>? {
        try {
            // With no model there is nothing to download, and null tells the caller not to open a
            // viewer.
            val messagesModel = fragment.messagesModel ?: return null

            return messagesModel.downloadResponsesSummary(
                activity,
                button.messageId.toInt()
            )
        } catch (t: Exception) {
            // OnDownloadButtonClick runs this method on Dispatchers.IO, so the toast is moved to
            // Main for UI access.
            fragment.lifecycleScope.launch(Dispatchers.Main) {
                    DownloadJobFailureToast(activity)
                        .run()
            }
        }

        return null
    }

}
