package start

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.calvelia.nfresponder.apis.ui.screens.PanicSliderFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, the responder touches the dashboard's SOS, which shows the slider for a second, and leaves the
 * app at once: the main screen is paused, stopped and its state saved. The slider's second passes in the background
 * without a crash, and the slider closes once the user is back on the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class SosSliderTest {
    @Test
    fun sliderLeftInTheBackgroundClosesOnReturn() = ResponderStandIn().use { standIn ->
        val main = signInToMain(standIn)
        // Past the main screen's Play services check (2 s after it opens), which shows its dialog before the user leaves.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        var sos: View? = null
        waitFor("the dashboard's SOS button", 60) { startServices(main.application); sos = buttonNamed(main.window.decorView, "SOS"); sos != null }
        sos!!.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5f, 5f))
        ShadowLooper.idleMainLooper()
        val slider = { main.supportFragmentManager.fragments.any { it is PanicSliderFragment } }
        assertTrue("the SOS slider shown", slider())
        // The main screen's lifecycle as the user's leaving drives it (a controller over the running activity).
        val screen = ActivityController::class.java.getDeclaredConstructor(Activity::class.java, Intent::class.java)
            .apply { isAccessible = true }.newInstance(main, main.intent)
        screen.pause().stop().saveInstanceState(Bundle())
        val left = System.currentTimeMillis()
        waitFor("the slider's second past in the background", 10) { System.currentTimeMillis() - left > 2000 }
        assertTrue("the slider kept while the app is away", slider())
        screen.restart().resume()
        waitFor("the slider gone", 10) { !slider() }
    }
}
