/*
 * Shows the URL passed in the launching intent in a JsBridge browser hosted in this activity's
 * layout. onCreate inflates the binding, reads BrowserArguments, creates the browser through
 * BrowserFactory and installs the URL blocker and busy callbacks. It then shows the progress bar
 * and starts loading, and onDestroy releases the browser.
 */
package com.calvelia.nfresponder.apis.ui.screens.browser

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.jsbridge.JsBridge
import app.ui.binding.BrowserActivityBinding
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.ui.screens.BrowserFactory

class BrowserActivity : AppCompatActivity() {
    companion object {}

    private lateinit var binding: BrowserActivityBinding
    private lateinit var browser: JsBridge
    private lateinit var arguments : BrowserArguments

    // true blocks the url, false allows it, null leaves the decision to the browser
    private fun urlBlocker(uriStr : String) : Boolean? {
        // The scheme decides: a tel: URI is blocked, an https: URI is allowed and a mailto: URI is
        // left to the browser. A parse exception returns false, which allows the URL.
        return try {
            when(Uri.parse(uriStr).scheme) {
                "tel", "file" -> true
                "http", "https" -> false
                else -> null
            }
        } catch (e : Exception) {
            false
        }
    }

    override fun attachBaseContext(c: Context?) {
        super.attachBaseContext(Applanga.v(c))
    }

    fun setBusy(busy : Boolean) {
        // GONE removes the bar from layout entirely, and it spins indeterminately only while busy.
        binding.webActivityProgress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.webActivityProgress.isIndeterminate = busy
    }

    override fun onBackPressed() {
        // When the back stack is disallowed, back closes the activity with finish() instead of the
        // default handling.
        if (arguments.allowBackStack) {
            super.onBackPressed()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflation must come first because the browser is created inside
        // binding.webActivityContent.
        binding = BrowserActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This must be set in onCreate, since onBackPressed reads arguments.allowBackStack.
        arguments = BrowserArguments.fromBundle(intent?.extras)

        browser = BrowserFactory.createBrowser(this, binding.webActivityContent)

        // The second callback clears the busy state set just below.
        browser.callbacks = JsBridge.Callbacks(
            ::urlBlocker,
            { setBusy(false) }
        )

        // Busy is set before loadUrl so the progress bar shows from the start of the load.
        setBusy(true)
        browser.loadUrl(arguments.uri)
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    override fun onDestroy() {
        super.onDestroy()
        browser.destroy()
    }
}
