/*
 * Routes JavaScript calls into native plugins. Registered as the Android interface, exec parses
 * the arguments, runs the named plugin action with a fresh callback keyed by the caller's key, and
 * returns the callback's JSON snapshot. It returns null instead when the plugin is unknown,
 * declines the action or throws. Later completions are queued on the internal bridge, which
 * destroy clears.
 */
package app.jsbridge

import android.app.Activity
import android.webkit.JavascriptInterface
import com.calvelia.nfresponder.apis.jsbridge.plugins.CameraPlugin
import com.calvelia.nfresponder.apis.jsbridge.plugins.FilePlugin
import com.calvelia.nfresponder.apis.jsbridge.plugins.FileTransferPlugin
import com.calvelia.nfresponder.apis.jsbridge.plugins.NFPlugin
import org.json.JSONArray
import org.json.JSONException
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

class PluginRouter(private val activity: Activity, browserWrapper: JsBridge) {
    private val plugins: MutableMap<String, Plugin> = LinkedHashMap()
    private val bridge: JsBridge2 = JsBridge2(browserWrapper)

    init {
        browserWrapper.addJavascriptInterface(this, "Android")
    }

    private fun findPlugin(name: String): Plugin? {
        var plugin = plugins[name]
        if (plugin == null) {
            // Plugins are built lazily once per recognised, case-sensitive name and then cached;
            // unknown names return null and are looked up again on every call.
            plugin = when (name) {
                "NF" -> NFPlugin(activity)
                "Camera" -> CameraPlugin(activity)
                "FileTransfer" -> FileTransferPlugin(activity)
                "file" -> FilePlugin(activity)
                else -> null
            }
            if (plugin != null) this.plugins[name] = plugin
        }
        return plugin
    }

    fun destroy() {
        bridge.clear()
    }

    @JavascriptInterface
    fun exec(plugin: String, action: String, argsStr: String, deferredContextKey: String): String? {
        // Calls to exec run one at a time on this router.
        synchronized(this) {
            val argsArray: JSONArray
            argsArray = try {
                JSONArray(argsStr)
            } catch (e: JSONException) {
                // Unparseable argument text becomes an empty array instead of failing the call.
                JSONArray()
            }
            val callback: JsCallback2
            try {
                // The callback holds the bridge only weakly, so a completion is dropped once the
                // bridge has been collected.
                val routeTarget = WeakReference(bridge)
                callback = JsCallback2(deferredContextKey) { jsCallback: JsCallback2 ->
                    routeTarget.get()?.enqueue(jsCallback)
                }
                if (findPlugin(plugin)?.execute(action, argsArray, callback) != true) return null
                callback.resume()
            } catch (e: Exception) {
                return null
            }
            return callback.toJson()
        }
    }

    fun getPlugin(name: String): Plugin? {
        return findPlugin(name)
    }
}
