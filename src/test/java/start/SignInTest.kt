package start

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import app.signin.SignInAction
import com.calvelia.nfresponder.apis.features.login.SignInActivity
import com.calvelia.nfresponder.apis.features.login.presentation.signin.SignInViewModel
import com.calvelia.nfresponder.apis.ui.screens.SplashActivity
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * From the app's start, the user signs in with a password against the responder stand-in (stubs/responder-server,
 * over HTTPS with its self-signed certificate trusted as a device would be told to), through the sign-in screen's
 * own view model; the app then goes on by itself, and the stand-in holds the signed-in session, the user's upsert
 * and a location, and has answered the configuration fetch.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun signInReachesTheResponderServer() {
        org.robolectric.shadows.ShadowLog.stream = System.out // DEBUG
        Thread.setDefaultUncaughtExceptionHandler { t, e -> println("DEBUG uncaught in " + t); e.printStackTrace(System.out) } // DEBUG
        val data = Files.createTempDirectory("responder-data").toFile()
        val log = File(data, "server.log")
        val httpsPort = freePort()
        val server = ProcessBuilder(File("stubs/responder-server/run.sh").absolutePath, "--port", freePort().toString(),
            "--https-port", httpsPort.toString(), "--data", data.path).redirectErrorStream(true).redirectOutput(log).start()
        try {
            waitFor("server", 90) { log.exists() && log.readText().contains("https://") }
            trust(File(data, "tls-cert.pem"))

            // The app's start: the splash screen opens the sign-in screen.
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).setPackage(app.packageName)).setup().get()
            val toSignIn = next(splash, 30)!!
            assertTrue(toSignIn.component!!.className, toSignIn.component!!.className == SignInActivity::class.java.name)
            var activity: Activity = Robolectric.buildActivity(SignInActivity::class.java, toSignIn).setup().get()

            // The screen's fields and buttons, on the view model as the screen obtains and observes it.
            val viewModel = (activity as SignInActivity).getViewModel<SignInViewModel>()
            activity.lifecycleScope.launch { viewModel.state.collect {} }
            viewModel.press(SignInAction.UsernameChanged("responder"))
            viewModel.press(SignInAction.ToggleRememberMe)
            viewModel.press(SignInAction.ServerUriChanged("127.0.0.1:$httpsPort"))
            viewModel.press(SignInAction.SubmitUsername)
            waitFor("user name step", 30) { viewModel.state.value.uiState.usernameSent }
            viewModel.press(SignInAction.PasswordChanged("Responder#2026"))
            viewModel.press(SignInAction.LoginSubmitted)
            waitFor("signed in", 30) { viewModel.state.value.uiState.hasLoggedIn }

            // The app goes on by itself: the screens it opens are started in turn until the first calls are stored.
            val locations = File(data, "locations.jsonl")
            waitFor("upsert and location", 120) {
                next(activity, 1)?.let { activity = Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup().get() }
                locations.exists() && File(data, "state.json").readText().contains("LastUpsertTime")
            }
            val state = File(data, "state.json").readText()
            assertTrue(state, Regex("\"LoggedIn\": true").containsMatchIn(state))
            assertTrue(locations.readText().contains("\"MobileUserId\":5001"))
            assertTrue(log.readText().contains("/User/Configurations2/json/1001/1001"))
        } finally {
            server.destroy()
            server.waitFor(10, TimeUnit.SECONDS)
            data.deleteRecursively()
        }
    }

    /** One step of the user's on the screen, which the screen shows before the next. */
    private fun SignInViewModel.press(action: SignInAction) {
        actionSubmitter(action)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Tells the JVM to trust the stand-in's certificate: the default trust store, SSL context and HTTPS sockets. */
    private fun trust(pem: File) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("responder-stub", pem.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        val file = File(pem.parentFile, "trust.p12").apply { outputStream().use { store.store(it, "changeit".toCharArray()) } }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    /** Runs the main looper until the activity starts another one (returned) or the time is up. */
    private fun next(activity: Activity, seconds: Int): Intent? {
        repeat(seconds * 5) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            // A dialog is put away as a user would with the back key (the splash's Play services one has no way on).
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.cancel()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(200)
            if (it % 25 == 0) println("DEBUG " + activity + " dialog=" + ShadowDialog.getLatestDialog()?.let { d -> "" + d.isShowing + " " + d.findViewById<View>(android.R.id.button1)?.let { b -> "" + b.isShown + (b as android.widget.Button).text } } + " finishing=" + activity.isFinishing) // DEBUG
        }
        return null
    }

    private fun waitFor(what: String, seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            Thread.sleep(200)
        }
    }
}
