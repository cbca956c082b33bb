package start

import androidx.lifecycle.lifecycleScope
import app.signin.SignInAction
import com.calvelia.nfresponder.apis.features.login.SignInActivity
import com.calvelia.nfresponder.apis.features.login.presentation.signin.SignInViewModel
import kotlinx.coroutines.launch
import okhttp3.internal.tls.OkHostnameVerifier
import org.junit.Assert.assertTrue
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

// What the tests that talk to the stand-in servers share: ports, trusting their certificates, waiting, signing in.

fun freePort() = ServerSocket(0).use { it.localPort }

/**
 * Tells the JVM to trust the stand-ins' certificates as a device would be told to (trust store, SSL context,
 * the platform's hostname verifier); returns a trust manager for a client of the test's own.
 */
fun trust(vararg pems: File): X509TrustManager {
    val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    pems.forEach { pem -> store.setCertificateEntry(pem.name, pem.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }) }
    val file = File(pems[0].parentFile, "trust.p12").apply { outputStream().use { store.store(it, "changeit".toCharArray()) } }
    System.setProperty("javax.net.ssl.trustStore", file.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
    val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    SSLContext.setDefault(context)
    HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier)
    return trust.trustManagers[0] as X509TrustManager
}

fun waitFor(what: String, seconds: Int, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        Thread.sleep(200)
    }
}

/**
 * The app's start, as AppStart follows it, to the sign-in screen, where the seed user "responder" signs in with the
 * password against the responder stand-in on [httpsPort]: the screen's fields and buttons, on the view model as the
 * screen obtains and observes it.
 */
fun signInAsResponder(httpsPort: Int): SignInActivity {
    val activity = AppStart.launch() as SignInActivity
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
    return activity
}

/** One step of the user's on the screen, which the screen shows before the next. */
private fun SignInViewModel.press(action: SignInAction) {
    actionSubmitter(action)
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}
