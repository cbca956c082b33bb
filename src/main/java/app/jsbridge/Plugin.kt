/*
 * Native plugin base; returning false from execute makes the router answer null.
 */
package app.jsbridge

import android.app.Activity
import org.json.JSONArray
import org.json.JSONException

abstract class Plugin(val activity: Activity) {
    @Throws(JSONException::class)
    abstract fun execute(action: String, args: JSONArray, callbackContext: JsCallback2): Boolean
}
