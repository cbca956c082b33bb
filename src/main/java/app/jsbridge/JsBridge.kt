package app.jsbridge

import android.os.Bundle

abstract
class JsBridge {
    /**
     * Optional mapping applied to each loaded resource URL; a null result keeps the original URL.
     */
    var resourceUrlMapper: ((redirectUrl: String) -> String?)? = null
    var callbacks: Callbacks? = null
    abstract fun handleBack(): Boolean
    abstract fun addJavascriptInterface(javascriptInterface: Any, name: String)
    abstract fun destroy()
    abstract fun clearStorage()
    abstract fun evaluateJavascript(javascript: String)
    abstract fun loadUrl(url: String)
    abstract fun restoreState(bundle: Bundle?)
    abstract fun saveState(bundle: Bundle?)
    data class Callbacks(
        val shouldOverrideUrl: (String) -> Boolean? = { null },
        val finishedLoadingUrl: (String) -> Unit = {}
    )
}
