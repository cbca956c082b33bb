/*
 * Wraps one WebView as a JsBridge. The constructor enables JavaScript, DOM storage and
 * geolocation, installs its own chrome and page clients, requests remote debugging for debug
 * builds and registers a localisation interface. Every operation goes through the atomically held
 * view, so once destroy has cleared it the other methods do nothing. Navigation first asks the
 * shared callbacks, then applies built-in rules for dialer links, untyped or PDF downloads and
 * local files. Page-finished and resource events are passed on through the callbacks and
 * resourceUrlMapper.
 */
package app.jsbridge

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import zs.AppVersionInfo
import app.debug.DebugFlagPolicy
import app.localization.LocalizedStrings
import com.applanga.android.Applanga
import com.applanga.android.R
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicReference

class WebViewBridge(webView: WebView) : JsBridge() {
    /**
     * destroy takes the view out with getAndSet, so a second destroy finds null and does nothing.
     */
    private val webViewRef = AtomicReference<WebView?>()
    /**
     * Names of the interfaces that were added, kept so destroy can remove them; the set holds each
     * name once.
     */
    private val javascriptInterfaces = ConcurrentSkipListSet<String>()
    private val localisationInterface = LocalisationInterface()
    
    companion object {
        private val debugPolicy = DebugFlagPolicy()
    }

    private fun applyDebugging(enabled: Boolean) {
        // The policy can turn down the request, and any error thrown by the platform call is
        // swallowed, so setup and teardown carry on.
        if (!debugPolicy.allows(enabled)) return
        try { WebView.setWebContentsDebuggingEnabled(enabled) } catch (_: Throwable) {}
    }

    init {
        webViewRef.set(webView)
        val s = webView.settings
        s.defaultTextEncodingName = "utf-8"
        s.javaScriptEnabled = true
        s.allowContentAccess = true
        try { s.allowUniversalAccessFromFileURLs = true } catch (_: Throwable) {}
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.setGeolocationEnabled(true)
        webView.setWebChromeClient(BridgeChromeClient())
        webView.setWebViewClient(BridgeWebViewClient())
        applyDebugging(AppVersionInfo.SecurityChecks.isDebugBuild())
        webView.setTag(R.id.APPLANGA_LOCALIZE, null)
        Applanga.a(webView)
        addJavascriptInterface(localisationInterface, "LocalisationInterface")
    }

    fun getWebView(): WebView? {
        return webViewRef.get()
    }

    override fun handleBack(): Boolean {
        // Returns true only when there was history to go back to, which tells the caller the back
        // press was used.
        return if (getWebView()?.canGoBack() == true) {
            getWebView()?.goBack()
            true
        } else false
    }

    override fun addJavascriptInterface(javascriptInterface: Any, name: String) {
        // Blank names are ignored; a name is recorded even when the view is already gone.
        if (!name.isBlank()) {
            javascriptInterfaces.add(name)
            getWebView()?.addJavascriptInterface(javascriptInterface, name)
        }
    }

    override fun destroy() {
        // Debugging is turned off, interfaces removed and the view detached from its parent before
        // WebView.destroy, since the view must not be used after that.
        webViewRef.getAndSet(null)?.let { w: WebView ->
            applyDebugging(false)
            for (jsInterface in javascriptInterfaces) {
                w.removeJavascriptInterface(jsInterface)
            }
            ((w.parent as? ViewGroup)?.removeView(w))
            w.removeAllViews()
            w.destroy()
        }
    }

    override fun clearStorage() {
        WebStorage.getInstance().deleteAllData()
        // localStorage.clear runs through a javascript: URL, so it reaches the page only while the
        // view still exists.
        evaluateJavascript("localStorage.clear();")
    }

    override fun evaluateJavascript(javascript: String) {
        // Runs script by loading a javascript: URL, so no result comes back to the caller.
        getWebView()?.loadUrl("javascript:$javascript")
    }

    override fun loadUrl(url: String) {
        getWebView()?.loadUrl(url)
    }

    override fun restoreState(bundle: Bundle?) {
        // A null bundle is ignored, as it is in saveState.
        bundle?.let { getWebView()?.restoreState(it) }
    }

    override fun saveState(bundle: Bundle?) {
        bundle?.let { getWebView()?.saveState(bundle) }
    }

    class LocalisationInterface {
        @JavascriptInterface
        fun getString(tag: String): String {
            // Called from page script as LocalisationInterface.getString; the tag goes to the
            // translation lookup.
            return LocalizedStrings.translateKey(tag, "")
        }
    }

    private inner class BridgeChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            // Without a view there is no context for a dialog, so the request is denied.
            val context = getWebView()?.context
            if (context == null) {
                callback.invoke(origin, false, false)
                return
            }
            // The last argument false means the choice is not kept for later requests; cancelling
            // the dialog counts as a denial.
            AlertDialog.Builder(context)
                .setMessage("$origin wants to use your device location.")
                .setPositiveButton(android.R.string.ok) { _, _ -> callback.invoke(origin, true, false) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback.invoke(origin, false, false) }
                .setOnCancelListener { callback.invoke(origin, false, false) }
                .show()
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // console messages are consumed without logging
            return true
        }
    }

    private inner class BridgeWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // A non-null answer from the shared callback decides at once; null falls through to
            // the built-in rules below.
            val shouldOverride =
                callbacks?.let { callbacks -> callbacks.shouldOverrideUrl?.let { it(url) } }
            if (shouldOverride != null) return shouldOverride

            // tel: links are handed to the dialer
            if (url.startsWith("tel:")) {
                // Opens the dialer instead of navigating; the page is reloaded and true stops the
                // WebView from loading the tel: URL itself.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                getWebView()?.context?.startActivity(intent)
                view.reload()
                return true
            }

            // http(s) links without a known mime type, and PDFs, open outside the WebView
            if (url.matches("https?://.*".toRegex())) {
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(url)
                )
                if (mimeType == null) {
                    // Android cannot determine the file mime-type
                    view.context?.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    return true
                } else if ("application/pdf" == mimeType) {
                    view.context?.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    return true
                }
            }
            if (url.startsWith("file://")) {
                return false
            }
            // Other schemes, and http(s) URLs with a known type other than PDF, get the default
            // decision.
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // A null URL is reported as an empty string.
            callbacks?.finishedLoadingUrl?.let { it(url ?: "") }
        }

        override fun onLoadResource(view: WebView, url: String) {
            // Only the superclass notification sees the mapped URL; the page still loads the
            // resource it asked for.
            super.onLoadResource(view, resourceUrlMapper?.let { it(url) } ?: url)
        }
    }
}
