package start

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.LockPatternSettingsFragment
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, the seed user `locker` signs in and sets up the pattern the app asks for; on the pattern
 * settings screen, Change password asks for the password, and cancelling that question ends it: it is not asked again.
 */
@RunWith(RobolectricTestRunner::class)
class LockPatternPasswordCancelTest {

    @Test
    fun cancelledPasswordQuestionIsNotRepeated() {
        ResponderStandIn().use { standIn ->
            val main = signInAndSetPattern(standIn)

            // The settings screen's entry for the pattern, as the side menu's settings list opens it.
            val navigators = MainActivity::class.java.getDeclaredField("navigators").apply { isAccessible = true }.get(main) as Navigators
            navigators.goToScreen(ScreenNames.LOCK_PATTERNS_SETTINGS)
            var settings: LockPatternSettingsFragment? = null
            waitFor("the pattern settings", 30) {
                settings = main.supportFragmentManager.fragments.filterIsInstance<LockPatternSettingsFragment>().firstOrNull()
                settings?.view != null
            }
            settings!!.requireView().findViewById<View>(R.id.settingsLockPattern).performClick()
            val asking = { ShadowDialog.getShownDialogs().filter { it.isShowing && it.findViewById<View>(R.id.passwordPromptDialogueEditText) != null } }
            waitFor("the password question", 30) { asking().isNotEmpty() }
            (asking().single() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            repeat(10) {
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
                Thread.sleep(200)
            }
            assertEquals(emptyList<Dialog>(), asking())
        }
    }
}
