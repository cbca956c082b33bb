package com.calvelia.nfresponder.apis.features.channels.ui

import android.app.Activity
import android.app.Application
import android.view.View
import app.incident.ReporterAlert
import com.calvelia.nfresponder.apis.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The channels' alert dialog: each button the user taps runs its own action. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReporterErrorDialogTest {

    private val ran = mutableListOf<String>()

    private fun tap(button: Int, hasNoButton: Boolean = true) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ReporterErrorDialog(activity).showReporterAlert(
            ReporterAlert(R.string.error, -1, R.string.ok, R.string.cancel, -1, hasNoButton = hasNoButton,
                yesAction = { ran += "yes" }, noAction = { ran += "no" })
        )
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
    }

    @Test
    fun noRunsTheNoAction() {
        tap(R.id.noTextView)
        assertEquals(listOf("no"), ran)
    }

    /** The startup screen's alert has one OK button, which runs the yes action (it goes on to the main screen). */
    @Test
    fun theSingleOkRunsTheYesAction() {
        tap(R.id.yesSingleTextView, hasNoButton = false)
        assertEquals(listOf("yes"), ran)
    }
}
