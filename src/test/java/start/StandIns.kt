package start

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.PowerManager
import android.view.View
import android.widget.CheckBox
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import app.signin.SignInAction
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.login.SignInActivity
import com.calvelia.nfresponder.apis.features.permissions.ui.PermissionsActivity
import com.calvelia.nfresponder.apis.features.login.presentation.signin.SignInViewModel
import com.calvelia.nfresponder.apis.ui.screens.EulaActivity
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.ui.screens.UserDataDisclosureActivity
import com.pelberen.sdk.models.OrganizationUrls
import kotlinx.coroutines.launch
import okhttp3.internal.tls.OkHostnameVerifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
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

/**
 * The responder stand-in (stubs/responder-server) on free ports, HTTP and HTTPS, with a data folder of its own and
 * its certificate trusted; [close] stops it and forgets the folder.
 */
class ResponderStandIn(vararg extra: String) : AutoCloseable {
    val data: File = Files.createTempDirectory("responder-data").toFile()
    val log = File(data, "server.log")
    val httpsPort = freePort()
    private val process = ProcessBuilder(listOf(File("stubs/responder-server/run.sh").absolutePath, "--port", freePort().toString(),
        "--https-port", httpsPort.toString(), "--data", data.path) + extra).redirectErrorStream(true).redirectOutput(log).start()

    init {
        waitFor("responder stand-in", 90) { log.exists() && log.readText().contains("https://") }
        trust(File(data, "tls-cert.pem"))
    }

    /** Whether a line of the stand-in's log matches [pattern] (a request line reads "METHOD path -> status"). */
    fun logged(pattern: String) = Regex(pattern).containsMatchIn(log.readText())

    /** What the stand-in holds now (state.json). */
    fun state() = File(data, "state.json").readText()

    override fun close() {
        println("The stand-in's log:\n" + log.readText())
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
        listOf("trustStore", "trustStorePassword", "trustStoreType").forEach { System.clearProperty("javax.net.ssl.$it") }
        data.deleteRecursively()
    }
}

/**
 * The device as a responder's phone is set up: the app's permissions granted, location on, battery optimisation off
 * for the app, exact alarms allowed, and the push-to-talk SDK's API gateway stored as the SDK's settings store it
 * (the stand-in's PTT backend on [httpsPort]).
 */
fun prepareDevice(httpsPort: Int): Application {
    HostKeyStore.install()
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    shadowOf(app.getSystemService(LocationManager::class.java)).apply {
        setLocationEnabled(true)
        setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    OrganizationUrls.initialize(app)
    OrganizationUrls.setEnvironment("https://127.0.0.1:$httpsPort/ptt/")
    return app
}

/** From the app's start, the responder signs in on [stand-in][standIn] and goes through the screens after it to the main screen. */
fun signInToMain(standIn: ResponderStandIn): MainActivity {
    prepareDevice(standIn.httpsPort)
    return walkToMain(signInAsResponder(standIn.httpsPort))
}

/** The screens the app opens after sign-in (EULA, data disclosure, permissions, bootstrap), answered as the user would, up to the main screen. */
fun walkToMain(signedIn: Activity): MainActivity {
    var screen: Activity = signedIn
    while (screen !is MainActivity) {
        screen = follow(screen)
        when (screen) {
            is EulaActivity -> screen.findViewById<View>(R.id.eulaAccept).performClick()
            is UserDataDisclosureActivity -> {
                disclosureChecks.forEach { screen.findViewById<CheckBox>(it).isChecked = true }
                screen.findViewById<View>(R.id.dataSensitivityDisclosureAcceptButton).performClick()
            }
            is PermissionsActivity -> screen.findViewById<View>(R.id.requestAllPermissionsTextView).performClick()
        }
    }
    return screen
}

private val disclosureChecks = listOf(R.id.dataSensitivityDisclosureMessageLocationCheckbox, R.id.dataSensitivityDisclosureMessageMediaCheckbox,
    R.id.dataSensitivityDisclosureMessageCameraCheckbox, R.id.dataSensitivityDisclosureMessageAudioCheckbox, R.id.dataSensitivityDisclosureMessageInventoryCheckbox)

/** The screen that [from] opens next (a screen of another app, without a component, is not followed). */
fun follow(from: Activity): Activity {
    var next: Intent? = null
    waitFor("the screen after ${from.javaClass.simpleName}", 60) {
        next = shadowOf(from.application).nextStartedActivity?.takeIf { it.component != null }
        next != null
    }
    println("Launching ${next!!.component!!.className}")
    return Robolectric.buildActivity(Class.forName(next!!.component!!.className).asSubclass(Activity::class.java), next).setup().get()
}

private val services = HashMap<String, Service>()

/** Runs the services the app has started, as the system would: created once, then each start command delivered. */
fun startServices(app: Application) {
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return
        val name = intent.component?.className ?: continue
        val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().get() }
        service.onStartCommand(intent, 0, services.size)
    }
}

// Shared by the job tests that walk the app's screens (added with MessagesFromStartTest and ChannelsFromStartTest).

/** The added fragment of type [T] on [activity]'s screen, searched through the fragments' children too. */
inline fun <reified T : androidx.fragment.app.Fragment> fragmentOn(activity: androidx.fragment.app.FragmentActivity): T? =
    findFragment(activity.supportFragmentManager, T::class.java)

fun <T : androidx.fragment.app.Fragment> findFragment(manager: androidx.fragment.app.FragmentManager, type: Class<T>): T? {
    for (f in manager.fragments) {
        if (type.isInstance(f) && f.isAdded) return type.cast(f)
        if (f.isAdded) findFragment(f.childFragmentManager, type)?.let { return it }
    }
    return null
}

/** The first text view under [view] whose text holds [text]: among the shown ones, or among all with [shown] false. */
fun viewWithText(view: View, text: String, shown: Boolean = true): View? {
    if ((!shown || view.isShown) && view is android.widget.TextView && view.text?.toString()?.contains(text) == true) return view
    if (view is android.view.ViewGroup) for (i in 0 until view.childCount) viewWithText(view.getChildAt(i), text, shown)?.let { return it }
    return null
}

/** The view that takes a click on [view]: itself or its nearest ancestor with a click listener. */
fun clickableAncestor(view: View): View {
    var v: View? = view
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    return v ?: view
}

/** Robolectric's network made Wi-Fi with validated internet, and told to the app's network callbacks as Android does. */
fun networkUp(app: Application): android.net.NetworkCapabilities {
    val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!); it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    return caps
}

/** [view] and every view under it, depth first. */
fun descendants(view: View): Sequence<View> = sequence {
    yield(view)
    if (view is android.view.ViewGroup) for (i in 0 until view.childCount) yieldAll(descendants(view.getChildAt(i)))
}

/** The semantics nodes (unmerged) of [screen]'s own Compose view, laid out as a frame would (Robolectric draws none). */
fun screenNodes(screen: Activity): List<SemanticsNode> {
    val root = descendants(screen.window.decorView).filterIsInstance<ViewRootForTest>().firstOrNull() ?: return emptyList()
    root.measureAndLayoutForTest()
    val nodes = ArrayList<SemanticsNode>()
    fun collect(n: SemanticsNode) { nodes += n; n.children.forEach(::collect) }
    collect(root.semanticsOwner.unmergedRootSemanticsNode)
    return nodes
}

/** [shown], the text of string [id] on a screen, says something rather than spell out the string's name ("Wrong pattern wording"). */
fun assertReadsAsText(context: android.content.Context, id: Int, shown: CharSequence) {
    assertEquals(context.getString(id), shown.toString())
    val letters = { t: String -> t.lowercase().filter { it.isLetter() } }
    assertTrue("\"$shown\" spells out its name", shown.isNotBlank() && !letters(context.resources.getResourceEntryName(id)).contains(letters(shown.toString())))
}

/** The dispatcher signs in to the stand-in on [port], as the dispatch console would: its access token. */
fun dispatcherToken(port: Int): String {
    val c = java.net.URL("https://127.0.0.1:$port/api/en/OAuth/AccessToken/json/1001/1001").openConnection() as HttpsURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("dispatcher;Dispatcher#2026".toByteArray()))
    c.outputStream.use { it.write("grant_type=password2".toByteArray()) }
    return Regex("\"access_token\"\\s*:\\s*\"([^\"]+)\"").find(c.inputStream.readBytes().decodeToString())!!.groupValues[1]
}

/** The XMPP stand-in (prosody, stubs/xmpp-server) on port 5222, the SDK's default, started and awaited; stopped on close. */
class XmppStandIn : AutoCloseable {
    // prosody runs as its own user: its data folder is open to it
    private val root = Files.setPosixFilePermissions(Files.createTempDirectory("xmpp-data"),
        java.nio.file.attribute.PosixFilePermissions.fromString("rwxrwxrwx")).toFile()
    private val data = File(root, "xmpp")
    private val process: Process

    /** The server's certificate, for [trust]. */
    val certificate get() = File(data, "widebridgecloud.com.crt")

    init {
        assertTrue("port 5222 is free", runCatching { ServerSocket(5222, 1, java.net.InetAddress.getLoopbackAddress()).close() }.isSuccess)
        process = ProcessBuilder("stubs/xmpp-server/run.sh", "--port", "5222", "--data", data.path)
            .redirectErrorStream(true).redirectOutput(File(root, "xmpp.out")).start()
        try {
            waitFor("prosody", 90) { File(root, "xmpp.out").readText().contains("XMPP on") }
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
        root.deleteRecursively()
    }
}
