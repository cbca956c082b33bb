package start

import android.util.Base64
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.notification.ui.NotificationFragment
import com.google.gson.JsonParser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * From the app's start, signed in as the seed user `responder`, on the main screen: the top bar's bell lists the
 * notification of a message the dispatcher sent, and opening it marks it read at the responder stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /** A call to the stand-in as another client makes it: [auth] as the Authorization header. */
    private fun ResponderStandIn.post(path: String, body: String, auth: String, type: String = "application/json"): String {
        val c = URL("https://127.0.0.1:$httpsPort$path").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", auth)
        c.setRequestProperty("Content-Type", type)
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    @Test
    fun notificationsFromTheBell() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            // Notifications, from the top bar's bell: the dispatcher's message is listed, and opening it marks it read.
            val basic = "Basic " + Base64.encodeToString("dispatcher;Dispatcher#2026".toByteArray(), Base64.NO_WRAP)
            val token = JsonParser.parseString(standIn.post("/api/en/OAuth/AccessToken/json/1001/1001", "grant_type=password2", basic,
                "application/x-www-form-urlencoded")).asJsonObject.get("access_token").asString
            standIn.post("/api/en/Messages/Send/json/1001/1001",
                """{"UserMessage":{"Header":"Water main burst","Body":"Avoid Elm Street","MessageRecipients":[{"RecipientId":5001,"RecipientType":1}]}}""",
                "Bearer $token")
            shadowOf(main).clickMenuItem(R.id.action_bell)
            var item: SemanticsNode? = null
            waitFor("the notification listed", 30) {
                val view = main.supportFragmentManager.fragments.filterIsInstance<NotificationFragment>().firstOrNull()?.view as? ComposeView
                // Compose measures a changed screen when it draws, which Robolectric does not: measured here as a frame would.
                val root = view?.getChildAt(0) as? RootForTest
                root?.measureAndLayoutForTest()
                item = root?.semanticsOwner?.rootSemanticsNode?.all()?.firstOrNull { node ->
                    node.config.contains(SemanticsActions.OnClick) &&
                        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains("Water main burst") }
                }
                item != null
            }
            item!!.config[SemanticsActions.OnClick].action!!.invoke()
            waitFor("notification read", 30) {
                JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("PushNotifications")
                    .map { it.asJsonObject }.single { it.get("MobileUserId").asLong == 5001L }.get("IsReadNotification").asBoolean
            }
        }
    }
}
