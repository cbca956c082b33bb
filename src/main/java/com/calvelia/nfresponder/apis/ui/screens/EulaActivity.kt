/*
 * Shows the end user licence agreement in a WebView and records whether the user accepts it.
 * onCreate builds the agreement address from the configuration store and loads it through the
 * browser wrapper. A WebViewClient disables both choice buttons while a page loads and routes
 * clicked links through handleUrl, which also counts the pages that Back may step through.
 * Accepting stores true under "UserAcceptedEula" and opens the user data disclosure screen with
 * the original launch extras. Declining stores false, logs the user out and returns to the splash
 * screen.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import zs.AppVersionInfo
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import eula.EulaUrls
import app.jsbridge.JsBridge
import app.secure.storage.PreferenceStore

class EulaActivity : AppCompatActivity() {

    /**
     * Created by BrowserFactory in onCreate from the layout's WebView and destroyed in onDestroy.
     * It stays null before onCreate runs.
     */
    private var webViewController: JsBridge? = null
    /**
     * Starts at 0 and rises by one for each link that handleUrl loads. The initial EULA load goes
     * through webViewController, so it does not count. Back stays inside the WebView only while
     * this is above zero, so after a single followed link, Back returns to the EULA text.
     */
    private var historyDepth = 0
    /**
     * Set in onCreate just before the first load, from the configured server authority,
     * organisation id and locale tag.
     */
    private lateinit var eulaURL: String
    /**
     * Extras read from the launching intent by IntentHelper and attached again to the next
     * screen's intent in onAccept, so they pass through this screen unchanged. May be null.
     */
    private var launchExtras: Bundle? = null

    companion object {
        const val goneVisibility: Int = View.GONE
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(base))
    }

    /**
     * The choice is stored before the next screen starts. finish removes this screen, so Back from
     * the disclosure screen does not return to it. With SINGLE_TOP, an instance of the disclosure
     * activity already at the top of the task gets the intent instead of a new instance being
     * created.
     */
    fun onAccept(view: View) {
        PreferenceStore.putBoolean(this, "UserAcceptedEula", true)
        val intent = IntentHelper.createUserDataDisclosureIntent(this)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(IntentHelper.withLaunchBundle(intent, launchExtras))
        finish()
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.eulaWebView)
        // Both checks are needed. canGoBack alone could unwind pages that were not loaded through
        // handleUrl. Example: EULA, then one link gives depth 1, so Back goes to the EULA and
        // depth becomes 0; the next Back closes the activity.
        if (webView.canGoBack() && historyDepth > 0) {
            webView.goBack()
            historyDepth--
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)

        launchExtras = IntentHelper.getLaunchBundle(intent)

        val imageView: View = findViewById(R.id.disclosureImageView)
        // The disclosure image is hidden for snap packages. The branding colour below is only
        // applied when the image is shown.
        imageView.visibility = if (AppVersionInfo.isSnapPackage(this)) goneVisibility else View.VISIBLE

        if (!AppVersionInfo.isSnapPackage(this)) {
            findViewById<ImageView>(R.id.disclosureImageView)
                .setBackgroundColor(getColor(R.color.brandingColor))
        }

        val webView = findViewById<WebView>(R.id.eulaWebView)
        // This is false when the extras or the key are missing. True hides the accept and decline
        // buttons, so the agreement can be read without making a choice.
        val dontShowButtonsProp = intent.extras?.getBoolean("dontShowButtonsProp", false) ?: false
        findViewById<View>(R.id.buttonsLayout).visibility =
            if (dontShowButtonsProp) goneVisibility else View.VISIBLE

        webViewController = BrowserFactory.createBrowser(this, webView)

        val progressBar = findViewById<ProgressBar>(R.id.disclaimer_progressBar)
        val acceptBtn = findViewById<View>(R.id.eulaAccept) as Button
        val rejectBtn = findViewById<View>(R.id.eulaReject) as TextView

        webView.webViewClient = object : WebViewClient() {
            // The buttons stay disabled while any page is loading, so no choice can be made before
            // the text has loaded.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                acceptBtn.isEnabled = false
                rejectBtn.isEnabled = false
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.INVISIBLE
                acceptBtn.isEnabled = true
                rejectBtn.isEnabled = true
                // This is the reverse of the disclosure image: the logo is shown only for snap
                // packages. The nullable lookup and safe call leave layouts without this view
                // untouched.
                findViewById<ImageView?>(R.id.companyLogoView)?.visibility =
                    if (AppVersionInfo.isSnapPackage(this@EulaActivity)) View.VISIBLE else goneVisibility
            }

            // handleUrl always returns true, so the WebView never loads a link on its own. Every
            // load, and every count of historyDepth, goes through handleUrl.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleUrl(view, url)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Certificate errors are left to the platform, which cancels the load
                super.onReceivedSslError(view, handler, error)
            }
        }

        val config = ConfigurationStore.getInstance()
        // The three arguments fill the format's placeholders in order: authority, organisation id,
        // locale tag.
        eulaURL = String.format(
            EulaUrls.eulaUrl,
            config.getServerAuthority(), config.orgId, Localisation.getLocaleTag()
        )

        webViewController?.loadUrl(eulaURL)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        com.applanga.android.Applanga.a(this).inflate(R.menu.menu_eula, menu)
        return true
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    /**
     * Stores the refusal, logs out with the reason "EULA denied", and replaces this screen with
     * the splash screen.
     */
    fun onDecline(view: View) {
        PreferenceStore.putBoolean(this, "UserAcceptedEula", false)
        LifeCycleShell.getShell().logout(this, false, "EULA denied")
        Navigators.startSplash(this)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the browser wrapper after the activity's own teardown.
        webViewController?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // No menu item is handled here, so every selection goes to the default handling.
        return when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns true for every link. tel: opens the dialer with the number filled in but does not
     * place a call. mailto: is sent as a VIEW intent through the WebView's context. Any other link
     * loads in this same WebView and adds one level that Back can undo.
     */
    private fun handleUrl(view: WebView, url: String): Boolean {
        when {
            url.startsWith("tel:") ->
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))

            url.startsWith("mailto:") -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                view.context.startActivity(intent)
            }

            else -> {
                view.loadUrl(url)
                historyDepth++
            }
        }
        return true
    }
}
