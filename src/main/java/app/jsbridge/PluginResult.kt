/*
 * Pairs a promise state with an optional string message for a plugin call. Every constructor turns
 * its payload into text: JSON arrays and objects by toString, integers as decimal text, and byte
 * arrays as Base64 without line wraps. The status-only constructor leaves the message null. The
 * state can only be set through a constructor.
 */
package app.jsbridge

import android.util.Base64
import com.calvelia.nfresponder.apis.jsbridge.PromiseState
import com.calvelia.nfresponder.apis.jsbridge.PromiseState.PENDING
import org.json.JSONArray
import org.json.JSONObject

class PluginResult {
    var status: PromiseState = PENDING
        private set
    var message: String? = null
        private set

    constructor(status: PromiseState, message: JSONArray) {
        setResult(status, message.toString())
    }

    constructor(status: PromiseState, message: String) {
        setResult(status, message)
    }

    constructor(status: PromiseState, message: ByteArray) {
        setResult(status, Base64.encodeToString(message, Base64.NO_WRAP))
    }

    constructor(status: PromiseState, message: Int) {
        setResult(status, message.toString())
    }

    constructor(status: PromiseState) {
        setResult(status, null)
    }

    constructor(status: PromiseState, message: JSONObject) {
        setResult(status, message.toString())
    }

    private fun setResult(status: PromiseState, message: String?) {
        this.status = status
        this.message = message
    }
}
