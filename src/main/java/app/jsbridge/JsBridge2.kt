/*
 * Hands queued callbacks to a web page one at a time. Enqueuing adds to a thread-safe queue and
 * posts a main-thread step that, if anything is queued, asks the page to call dequeue after 50 ms.
 * Each dequeue call returns one callback as JSON.
 */
package app.jsbridge

import android.webkit.JavascriptInterface
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.util.concurrent.ConcurrentLinkedQueue

public class JsBridge2 {

    private val browserWrapper: JsBridge
    private val callbackQueue = ConcurrentLinkedQueue<JsCallback2>()

    public constructor(browserWrapper: JsBridge) {
        this.browserWrapper = browserWrapper
        this.browserWrapper.addJavascriptInterface(JsBridgeContext(), "JsBridgeContext")
    }

    private inner class JsBridgeContext {
        @JavascriptInterface
        public fun dequeue(): String {
            // Returns an empty string once the queue is drained, so the page can tell there is
            // nothing left.
            return callbackQueue.poll()?.toJson() ?: ""
        }
    }

    public fun clear() {
        // Drops callbacks the page has not yet pulled.
        callbackQueue.clear()
    }

    public fun enqueue(callbackContext: JsCallback2) {
        callbackQueue.add(callbackContext)

        JobManager.postMain {
            loadNextIfNeeded()
        }
    }

    // Asks the page to pull the next queued callback through JsBridgeContext.dequeue().
    private fun loadNextIfNeeded() {
        try {
            if (!callbackQueue.isEmpty()) {
                browserWrapper.evaluateJavascript("setTimeout(function() {jsBridge.dequeue();}, 50);")
            }
        } catch (ignore: Throwable) {}
    }
}
