package start

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicState
import com.calvelia.nfresponder.apis.ui.screens.PanicActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * From the app's start, the seed user `valley`, with the network up, presses the dashboard's SOS by finger and slides
 * it: the countdown, drawn (native graphics), shows "Activating", "SOS", the seconds left and "Cancel SOS" whole on the
 * window, each with pixels of its own, and no network warning; a finger on "Cancel SOS" ends it, and past the
 * countdown's 5 s no SOS is stored. (A class of its own: its fork keeps it apart from SosAndEscortTest's SOS.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SosCountdownTest {
    @Test
    fun countdownCancelledByFinger() = ResponderStandIn().use { standIn ->
        prepareDevice(standIn.httpsPort)
        val (activity, signIn) = openSignIn()
        signIn.submitPassword(standIn.httpsPort, "valley", "Valley#2026")
        waitFor("signed in", 30) { signIn.state.value.uiState.hasLoggedIn }
        val main = walkToMain(activity)
        networkUp(main.application)
        val (slider, finger) = pressSos(main)
        slideSos(main, slider.slider!!, finger)
        val panic = follow(main) as PanicActivity
        var countdown: View? = null
        waitFor("the countdown", 10) { countdown = panic.supportFragmentManager.findFragmentByTag("CountdownFragmentTag")?.view; countdown != null }
        val lines = listOf(R.id.countdownSosText1, R.id.countdownSosText2, R.id.panicCountdownLeftTime, R.id.panicCountdownCancelButton)
            .map { countdown!!.findViewById<TextView>(it) }
        assertEquals(listOf(R.string.activating, R.string.sos).map { panic.getString(it) }, lines.take(2).map { it.text.toString() })
        assertTrue(lines[2].text.matches(Regex("[0-5]")))
        assertEquals(panic.getString(R.string.cancelSos), lines[3].text.toString())
        for (line in lines) {
            val seen = Rect()
            assertTrue("\"${line.text}\" whole on the window: ${line.isShown} $seen of ${line.width}x${line.height}", line.isShown
                && line.height > 0 && line.getGlobalVisibleRect(seen) && seen.width() == line.width && seen.height() == line.height)
            assertTrue("\"${line.text}\" drawn", drawnIn(panic, line).distinct().size > 1)
        }
        assertFalse("the network warning shown", countdown!!.findViewById<View>(R.id.sosNoConnectivityTitleTextView).isShown)
        tap(panic, lines[3])
        val cancelled = System.currentTimeMillis()
        assertTrue(panic.isFinishing)
        waitFor("past the countdown", 10) { System.currentTimeMillis() - cancelled > 6000 }
        assertEquals(PanicState.ROUTINE, PanicModel.current?.state)
        assertFalse(standIn.logged("/Incident/Upsert/"))
    }
}
