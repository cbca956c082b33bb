/*
 * Tracks the outcome of one bridged plugin call as a promise that settles at most once. The router
 * creates it suspended, hands it to a plugin, then calls resume and serializes it with toJson. A
 * result set before resume travels back in that JSON. A result set after resume is announced
 * through onSuspendedFinish. The state change and the suspended flag are handled under the
 * object's monitor, so a completion cannot slip between them.
 */
package app.jsbridge

import app.concurrent.drain
import com.calvelia.nfresponder.apis.jsbridge.PromiseState
import com.calvelia.nfresponder.apis.jsbridge.PromiseState.DISCARDED
import com.calvelia.nfresponder.apis.jsbridge.PromiseState.PENDING
import com.calvelia.nfresponder.apis.jsbridge.PromiseState.REJECTED
import com.calvelia.nfresponder.apis.jsbridge.PromiseState.RESOLVED
import com.calvelia.nfresponder.apis.utils.threading.Stopwatch
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

class JsCallback2(
    private val callbackId: String,
    private val onSuspendedFinish: (JsCallback2) -> Unit
) {
    private val pendingTasks = ConcurrentLinkedQueue<Runnable>()
    private val state = AtomicReference<PromiseState>(PENDING)
    @Volatile
    private var pluginResult: PluginResult? = null
    @Volatile
    private var suspended = true
    private val stopwatch = Stopwatch()
    val isFinished: Boolean
        get() = state.get() !== PENDING
    val isSuccess: Boolean
        get() = state.get() === RESOLVED
    private val isDiscarded: Boolean
        get() = state.get() === DISCARDED

    @Synchronized
    fun resume() {
        suspended = false
    }

    val message: String?
        get() = pluginResult?.message

    fun reject(message: JSONObject) {
        complete(PluginResult(REJECTED, message))
    }

    fun reject(message: String) {
        complete(PluginResult(REJECTED, message))
    }

    fun reject(status: Int) {
        complete(PluginResult(REJECTED, status))
    }

    fun resolve(message: JSONObject) {
        complete(PluginResult(RESOLVED, message))
    }

    fun resolve(message: String) {
        complete(PluginResult(RESOLVED, message))
    }

    fun resolve(success: Int) {
        complete(PluginResult(RESOLVED, success))
    }

    fun resolve() {
        complete(PluginResult(RESOLVED))
    }

    private fun complete(result: PluginResult) {
        // TODO : do we always expect this to be a valid state change?
        val notify = synchronized(this) {
            // Only the first resolve or reject takes effect; later calls return without storing a
            // result or notifying.
            if (!state.compareAndSet(PENDING, result.status)) return
            pluginResult = result
            // Notify only once resume has run; while still suspended the result goes back through
            // toJson instead.
            !suspended
        }
        if (notify) onSuspendedFinish(this)
        // Queued tasks are handed to drain after the state is final, outside the monitor.
        pendingTasks.drain { it.run() }
    }

    @Synchronized
    fun toJson(): String {
        val pluginRes = JSONObject()
        try {
            // resolve(42) yields message "42"; after resolve() the message is null and org.json's
            // put removes the key, so the JSON has no message field.
            pluginRes.put("message", message)
            pluginRes.put("finished", isFinished)
            pluginRes.put("isSuccess", isSuccess)
            pluginRes.put("isDiscarded", isDiscarded)
            pluginRes.put("messageKey", callbackId)
        } catch (ignored: JSONException) {
        }
        return pluginRes.toString()
    }

    companion object {
        private const val TAG = "JsBridgeCallback"
    }
}
