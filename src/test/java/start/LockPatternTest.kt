package start

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import app.lock.PatternLockManager
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.LockPatternActivity
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.utils.views.ConnectPatternView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * From the app's start, a user whose profile protects incidents and messages with a pattern (seed user `locker`,
 * permission 1126) signs in; at the main screen the app asks for a pattern to be set up, drawn twice, and stores it.
 * The lock screen the app opens when locked then refuses a wrong pattern and lets the right one through; the edit screen
 * then replaces the stored pattern with a new one.
 */
@RunWith(RobolectricTestRunner::class)
class LockPatternTest {

    @Test
    fun patternIsSetAtFirstStartThenUnlocks() {
        ResponderStandIn().use { standIn ->
            val main = signInAndSetPattern(standIn)
            val app = main.application
            assertTrue(PatternLockManager.getInstance().getPatternKey(app).isNotBlank())
            assertFalse(PatternLockManager.getInstance().needsPatternSetup(app))

            val lock = Robolectric.buildActivity(LockPatternActivity::class.java, LockPatternActivity.createSetupIntent(main)).setup().get()
            // The lock screen asks in words, and refuses a wrong pattern in words.
            assertReadsAsText(app, R.string.drawPattenWording, lock.findViewById<TextView>(R.id.lockPatternScreenTitle).text)
            draw(lock, 0, 3, 6, 7)
            assertEquals(app.getString(R.string.wrongPatternWording), ShadowToast.getTextOfLatestToast())
            assertReadsAsText(app, R.string.wrongPatternWording, ShadowToast.getTextOfLatestToast())
            assertFalse(lock.isFinishing)
            draw(lock, 0, 1, 2, 5)
            waitFor("unlocked", 10) { lock.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)

            // The stored pattern is edited: a new one, drawn twice, takes its place.
            val key = PatternLockManager.getInstance().getPatternKey(app)
            val edit = Robolectric.buildActivity(LockPatternActivity::class.java, LockPatternActivity.createEditIntent(main)).setup().get()
            assertFalse(edit.isFinishing)
            draw(edit, 6, 7, 8, 5)
            draw(edit, 6, 7, 8, 5)
            waitFor("pattern edited", 10) { edit.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
            assertTrue(PatternLockManager.getInstance().getPatternKey(app).let { it.isNotBlank() && it != key })
        }
    }
}

/** Signs the seed user `locker` in from the app's start and sets up, drawn twice, the pattern the main screen asks for. */
internal fun signInAndSetPattern(standIn: ResponderStandIn): MainActivity {
    prepareDevice(standIn.httpsPort)
    val (activity, signIn) = openSignIn()
    signIn.submitPassword(standIn.httpsPort, "locker", "Locker#2026")
    waitFor("signed in", 30) { signIn.state.value.uiState.hasLoggedIn }
    val main = walkToMain(activity)

    val setup = follow(main) as LockPatternActivity
    draw(setup, 0, 1, 2, 5)
    draw(setup, 0, 1, 2, 5)
    waitFor("pattern stored", 10) { setup.isFinishing }
    return main
}

/** One stroke through the given dots of the screen's 3 x 3 grid (numbered row by row). */
internal fun draw(screen: Activity, vararg dots: Int) {
    val view = screen.findViewById<ConnectPatternView>(R.id.lockPatternConnectView)
    val cell = minOf(view.width - view.paddingLeft - view.paddingRight, view.height - view.paddingTop - view.paddingBottom) / 3f
    val left = view.paddingLeft + (view.width - view.paddingLeft - view.paddingRight - cell * 3) / 2f
    val top = view.paddingTop + (view.height - view.paddingTop - view.paddingBottom - cell * 3) / 2f
    val time = SystemClock.uptimeMillis()
    fun at(action: Int, dot: Int) = MotionEvent.obtain(time, time, action, left + (dot % 3 + 0.5f) * cell, top + (dot / 3 + 0.5f) * cell, 0)
    view.dispatchTouchEvent(at(MotionEvent.ACTION_DOWN, dots[0]))
    dots.drop(1).forEach { view.dispatchTouchEvent(at(MotionEvent.ACTION_MOVE, it)) }
    view.dispatchTouchEvent(at(MotionEvent.ACTION_UP, dots.last()))
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}
