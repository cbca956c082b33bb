/*
 * Shows a short toast with the messageSendFailedToDownloadReport text. DownloadJobTask launches it
 * on the main dispatcher when the summary download throws.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.calvelia.nfresponder.apis.R

class DownloadJobFailureToast(private val activity: FragmentActivity) {
    fun run() {
        Toast.makeText(
                activity,
                R.string.messageSendFailedToDownloadReport,
                Toast.LENGTH_SHORT
        )
                .show()
    }
}
