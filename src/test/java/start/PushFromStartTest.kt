package start

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.firebase.AppFirebaseMessagingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * From the app's start, pushes delivered as Firebase delivers them to the app's messaging service: a new token reaches
 * the responder stand-in with the user's details.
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
        }
    }
}
