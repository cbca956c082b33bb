package start

import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import app.signin.SignInAction
import com.calvelia.nfresponder.apis.features.login.SignInActivity
import com.calvelia.nfresponder.apis.features.login.presentation.signin.SignInViewModel
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
 * own view model; the stand-in holds the signed-in session and has answered the configuration fetch.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun signInReachesTheResponderServer() {
        val data = Files.createTempDirectory("responder-data").toFile()
        val log = File(data, "server.log")
        val httpsPort = freePort()
        val server = ProcessBuilder(File("stubs/responder-server/run.sh").absolutePath, "--port", freePort().toString(),
            "--https-port", httpsPort.toString(), "--data", data.path).redirectErrorStream(true).redirectOutput(log).start()
        try {
            waitFor("server", 90) { log.exists() && log.readText().contains("https://") }
            trust(File(data, "tls-cert.pem"))

            // The device: the app's permissions granted and location on.
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
            shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)

            // The app's start, as AppStart follows it: the splash screen opens the sign-in screen.
            val activity = AppStart.launch() as SignInActivity

            // The screen's fields and buttons, on the view model as the screen obtains and observes it.
            val viewModel = activity.getViewModel<SignInViewModel>()
            activity.lifecycleScope.launch { viewModel.state.collect {} }
            viewModel.press(SignInAction.UsernameChanged("responder"))
            viewModel.press(SignInAction.ToggleRememberMe)
            viewModel.press(SignInAction.ServerUriChanged("127.0.0.1:$httpsPort"))
            viewModel.press(SignInAction.SubmitUsername)
            waitFor("user name step", 30) { viewModel.state.value.uiState.usernameSent }
            viewModel.press(SignInAction.PasswordChanged("Responder#2026"))
            viewModel.press(SignInAction.LoginSubmitted)
            waitFor("signed in", 30) { viewModel.state.value.uiState.hasLoggedIn }
            waitFor("configuration fetch", 30) { Regex("GET \\S*/User/Configurations2/json/1001/1001\\S* -> 200").containsMatchIn(log.readText()) }
            assertTrue(Regex("\"LoggedIn\": true").containsMatchIn(File(data, "state.json").readText()))
        } finally {
            server.destroy()
            server.waitFor(10, TimeUnit.SECONDS)
            listOf("trustStore", "trustStorePassword", "trustStoreType").forEach { System.clearProperty("javax.net.ssl.$it") }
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

    private fun waitFor(what: String, seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            Thread.sleep(200)
        }
    }
}
