package start

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.firebase.AppFirebaseMessagingService
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.MessageReaderFragment
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * From the app's start, pushes delivered as Firebase delivers them to the app's messaging service: a new token reaches
 * the responder stand-in with the user's details; a new-message push (the payload the stand-in keeps for the message
 * the dispatcher sent) shows its popup, which opens the message; a new-incident push fetches the incident and shows
 * its popup, whose title reads as words.
 */
@RunWith(RobolectricTestRunner::class)
class PushFromStartTest {

    @Test
    fun pushesFromTheStart() {
        // Android names the app's main process after its package; WorkManager runs work only in that process.
        ApplicationProvider.getApplicationContext<Application>().applicationInfo.let { it.processName = it.packageName }
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            val firebase = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()

            // A new token is uploaded with the user's details.
            networkUp(main.application)
            firebase.onNewToken("fcm-token-5001")
            waitFor("the token upload", 90) {
                standIn.state().contains("\"FcmToken\": \"fcm-token-5001\"")
            }

            // A new message's push shows the popup; its Show button opens the message.
            val messageId = sendAsDispatcher(standIn.httpsPort, "Water main burst", "Avoid Mill Lane")
            firebase.onMessageReceived(RemoteMessage.Builder("responder").setData(pushFor(standIn, messageId)).build())
            waitFor("the new message's popup", 30) { popupSays("New message arrived") }
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("the pushed message opened", 30) {
                fragmentOn<MessageReaderFragment>(main)?.view?.let { viewWithText(it, "Water main burst", shown = false) } != null
            }

            // A new incident's push fetches it and shows its popup.
            firebase.onMessageReceived(RemoteMessage.Builder("responder").setData(mapOf("operationId" to "102", "organizationId" to "1001",
                "Userid" to "5001", "incidentId" to "7001", "pid" to "9101")).build())
            waitFor("the new incident's popup", 30) { popupSays("Fallen tree") }
            assertReadsAsText(main, R.string.newIncidentPopupTitle, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            assertTrue(standIn.logged("GET \\S*/incident/Query3/\\S*IncidentId=7001\\S* -> 200"))
        }
    }

    private fun popupSays(text: String): Boolean {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? ?: return false
        return dialog.isShowing && viewWithText(dialog.window!!.decorView, text, shown = false) != null
    }

    /** The data of the push the stand-in keeps for the responder and the message [messageId], as Firebase hands it over. */
    private fun pushFor(standIn: ResponderStandIn, messageId: Long): Map<String, String> {
        val pushes = JSONObject(standIn.state()).getJSONArray("PushNotifications")
        for (i in 0 until pushes.length()) {
            val data = JSONObject(pushes.getJSONObject(i).getString("Payload")).getJSONObject("data")
            if (pushes.getJSONObject(i).getLong("MobileUserId") == 5001L && data.getLong("messageId") == messageId) {
                return data.keys().asSequence().associateWith { data.get(it).toString() }
            }
        }
        throw AssertionError("no push kept for message $messageId")
    }
}
