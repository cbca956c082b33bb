/*
 * Wraps a WebView in a WebViewBridge, reusing the given view when it is a WebView and building a
 * new WebView from the context when it is null or any other view.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.content.Context
import android.view.View
import android.webkit.WebView
import app.jsbridge.JsBridge
import app.jsbridge.WebViewBridge
import kotlin.jvm.JvmStatic

object BrowserFactory {

    @JvmStatic
    fun createBrowser(context: Context, view: View?): JsBridge {
        val webView = if (view == null) {
            WebView(context)
        } else if (view is WebView) {
            view
        } else {
            WebView(context)
        }
        return WebViewBridge(webView)
    }
}
