/*
 * Switches the download button's busy look. Busy disables the view, dims it to half alpha and
 * shows the spinner found under button.master, while not busy restores full alpha and hides the
 * spinner.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.view.View
import com.calvelia.nfresponder.apis.R

class OnDownloadButtonBusy1(
    private val view: View,
    private val busy: Boolean,
    private val button: MessageReaderFragment.OnDownloadButton
) {
    fun run() {
        view.isEnabled = !busy
        view.alpha = if (busy) 0.5f else 1.0f
        button
            .master
            .findViewById<View>(R.id.messageReaderDownloadSpinner)
            .visibility = if (busy) View.VISIBLE else View.GONE
    }
}
