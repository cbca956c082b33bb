package start

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.ui.DynamicUserUpdateFormActivity
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, signed in as the seed user: a user update whose status has a form opens the form, and the
 * update is stored by the stand-in with the form's value; the screen opens again after it for a second update, and a
 * third whose status takes a text, typed in its dialog.
 */
@RunWith(RobolectricTestRunner::class)
class UserUpdateFormTest {

    @Test
    fun userUpdateWithItsFormFromTheStart() {
        // Android names the app's main process after its package; WorkManager runs work only in that process.
        ApplicationProvider.getApplicationContext<Application>().applicationInfo.let { it.processName = it.packageName }
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            waitFor("the app's setup", 120) {
                startServices(main.application)
                standIn.logged("GET \\S*/UserPolicies/Query/json/1001/1001\\S* -> 200")
            }
            // The dashboard's button for the user updates, as the dashboard hands it to the main screen.
            val statusShown = { name: String ->
                descendants(main.window.decorView).firstOrNull { it.id == R.id.dynamicStatusItemText && it.isShown && (it as TextView).text.toString() == name }
            }
            val openUpdates = {
                main.onFragmentInteraction(main.supportFragmentManager.fragments.first(), "SelectDashItem", bundleOf(HubKeys::class.java.name to HubKeys.SITUATION.name))
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            }
            openUpdates()
            var onMyWay: View? = null
            waitFor("the user updates", 60) {
                onMyWay = statusShown("On my way")
                onMyWay != null
            }
            assertFalse("'No user updates' beside the list",
                descendants(main.window.decorView).any { it.id == R.id.noUserUpdatesTextView && it.isShown })
            // The screen's close button, the form's and the sent dialog's show their pictures.
            val picture = { root: View, id: Int -> assertNotNull(descendants(root).filterIsInstance<ImageView>().first { it.id == id }.drawable) }
            picture(main.window.decorView, R.id.statusUpdateScreenClose)
            clickableAncestor(onMyWay!!).performClick()
            var formRequest: Intent? = null
            waitFor("the update's form", 60) {
                // The activities started for a result before it (the start's own) are passed over.
                formRequest = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }
                    .firstOrNull { it.component?.className == DynamicUserUpdateFormActivity::class.java.name }
                formRequest != null
            }
            // The form's close button cancels it: the form closes with result 0.
            val cancelled = Robolectric.buildActivity(DynamicUserUpdateFormActivity::class.java, formRequest).setup().get()
            waitFor("the form to cancel", 60) { descendants(cancelled.window.decorView).any { it is EditText } }
            cancelled.findViewById<View>(R.id.closeImageView).performClick()
            waitFor("the form cancelled", 10) { cancelled.isFinishing }
            assertEquals(0, shadowOf(cancelled).resultCode)
            val form = Robolectric.buildActivity(DynamicUserUpdateFormActivity::class.java, formRequest).setup().get()
            var arrival: EditText? = null
            try {
                waitFor("the form's fields", 60) {
                    assertFalse("the form closed: " + shadowOf(form).resultIntent?.getStringExtra("message"), form.isFinishing)
                    arrival = descendants(form.window.decorView).filterIsInstance<EditText>().firstOrNull()
                    arrival != null
                }
            } catch (e: AssertionError) {
                throw AssertionError(e.message + "; the form holds " + descendants(form.window.decorView).map { it.javaClass.simpleName + ":" + (it as? TextView)?.text }.toList())
            }
            picture(form.window.decorView, R.id.closeImageView)
            arrival!!.requestFocus()
            arrival!!.setText("12")
            arrival!!.clearFocus()
            val container = form.findViewById<ViewGroup>(R.id.viewsContainer)
            container.getChildAt(container.childCount - 1).performClick()
            waitFor("the form saved", 30) { form.isFinishing }
            shadowOf(main).receiveResult(formRequest, shadowOf(form).resultCode, shadowOf(form).resultIntent)
            // The update goes out through WorkManager once a network is connected, as Android reports it.
            networkUp(main.application)
            waitFor("the user update stored", 90) {
                (JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("UserUpdates") ?: return@waitFor false)
                    .any { it.asJsonObject["StatusId"]?.asInt == 3 && it.toString().contains("\"Value\":\"12\"") }
            }
            // Closing the sent dialog closes the screen, not the main one, where the updates open again for a second one.
            val closeSent = {
                waitFor("the sent dialog", 30) { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(R.id.closeImageView) != null } == true }
                picture(ShadowDialog.getLatestDialog().window!!.decorView, R.id.closeImageView)
                ShadowDialog.getLatestDialog().findViewById<View>(R.id.closeImageView).performClick()
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            }
            closeSent()
            assertFalse("the main screen finished", main.isFinishing)
            val updates = { JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("UserUpdates").map { it.asJsonObject } }
            openUpdates()
            waitFor("the user updates again", 60) { statusShown("Available")?.let { clickableAncestor(it).performClick() } != null }
            waitFor("the second user update stored", 90) { updates().any { it["StatusId"]?.asInt == 1 } }

            // Busy takes a text: its dialog opens with the status's icon, served by the stand-in, and keeps Send off
            // while the text is empty; the typed text is stored with the update.
            closeSent()
            openUpdates()
            waitFor("the user updates once more", 60) { statusShown("Busy")?.let { clickableAncestor(it).performClick() } != null }
            var text: EditText? = null
            waitFor("Busy's dialog", 60) {
                text = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                    ?.let { descendants(it.window!!.decorView).filterIsInstance<EditText>().firstOrNull() }
                text != null
            }
            val send = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
            assertFalse("Send on with no text", send.isEnabled)
            text!!.setText("Ladder stuck on Mill Road")
            assertTrue("Send off with a text", send.isEnabled)
            send.performClick()
            waitFor("the update stored with its text", 90) {
                updates().any { it["StatusId"]?.asInt == 2 && it["UserText"]?.asString == "Ladder stuck on Mill Road" }
            }
            assertTrue(standIn.logged("GET /status-icons/2.png -> 200"))
        }
    }

}
