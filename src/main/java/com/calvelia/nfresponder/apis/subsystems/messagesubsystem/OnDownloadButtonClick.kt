/*
 * Handles a click on the download button. DownloadJobTask runs on Dispatchers.IO and is awaited,
 * then the button leaves its busy state, and a non-null result opens the viewer with its Uri and
 * String.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class OnDownloadButtonClick(
    private val fragment: MessageReaderFragment,
    private val button: MessageReaderFragment.OnDownloadButton,
    private val view: View
) {

    // Click handler
    suspend fun run() {
            val activity = fragment.activity ?: return

        val result = fragment.lifecycleScope.async(Dispatchers.IO) {
            DownloadJobTask(fragment, activity, button)
                .run()
            }.await()

            // Busy is cleared whether or not a result came back, so a failed or empty download
            // still ends the busy state.
            button.setBusy(view, false)

            if (result != null) {
                button.launchViewer(
                    result.first,
                    result.second
                )
            }
    }

}
