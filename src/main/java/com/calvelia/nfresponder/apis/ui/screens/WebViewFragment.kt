/*
 * Hosts a web page in a fragment through a JsBridge and PluginRouter built over the layout's
 * WebView, and sends messages into the page's RxQueue by evaluating JavaScript. Refresh requests
 * come from resume, push notifications and unit id changes in user details. They are queued, and
 * each drain collapses them into one onRefresh call with the highest-priority reason and first
 * hint, spaced at least 1000 ms apart. Listeners live from onCreate to onDestroy, while the
 * browser and router live from onCreateView to onDestroyView.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushDispatcher
import com.calvelia.nfresponder.apis.model.pushnotifications.PushListener
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import concurrent.drain
import app.dimens.ActivityHelper
import app.jsbridge.JsBridge
import app.jsbridge.PluginRouter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.secure.storage.PrefsStore
import app.time2.TimeUtil
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

open class WebViewFragment : CustomArgsFragment() {
    /**
     * Set in setupView and cleared in onDestroyView, so every use goes through a null check.
     */
    protected var browser: JsBridge? = null
        private set(value) {
            field = value
        }
    private var progressBar: ProgressBar? = null

    protected var browserSession: PluginRouter? = null
        private set

    private fun findWebView(container: View): WebView? = container.findViewById(R.id.fragmentWebView)

    /**
     * On the first run the stored value is 0, so the constant is saved and the cache (disk files
     * included) and history are cleared. Later calls find a match and do nothing.
     */
    private fun clearStaleCache(webView: WebView) {
        val context = requireContext()
        val preferences = PrefsStore(context, "WebViewFragment")
        // Clear the cache and history once for each new version code
        if (preferences.getInt("lastVersion", 0) != 600500023) {
            preferences.put("lastVersion", 600500023)
            webView.clearCache(true)
            webView.clearHistory()
        }
    }

    /**
     * If the last drain was 400 ms ago, elapsed is 400, so a coroutine waits 600 ms and retries
     * only if the fragment is still active. Requests added in the meantime stay queued.
     */
    private fun drainRefreshQueue() {
        val now = TimeUtil.nowMillis()
        // The stored time is replaced only by calls that go on to drain the queue.
        val elapsed = TimeUtil.elapsedSince(lastRefreshTime.get())
        val slowEnough = elapsed >= 1000
        if (!slowEnough) {
            lifecycleScope.launch {
                delay(1000 - elapsed)
                if (this@WebViewFragment.isActive())
                    drainRefreshQueue()
            }
            return
        }
        // The time is stored before draining, so an empty drain still restarts the 1000 ms window.
        lastRefreshTime.set(now)
        val queued = refreshQueue

        // drain passes each queued request to the block. main keeps the first reason with the
        // strictly highest priority, so ON_RESUME(1), PUSH_NOTIFICATION(2), UNIT_ASSIGNMENT(2)
        // yields PUSH_NOTIFICATION. hint keeps the first non-null hint in queue order, even when
        // it came from a lower-priority request.
        var main: RefreshReason? = null
        var hint: RefreshHint?  = null
        drain(queued) {
            if ((main?.priority ?: -1) < it.reason.priority)
                main = it.reason
            if (hint == null)
                hint = it.hint
        }

        main?.let {
            onRefresh(it, hint)
        }
    }

    /**
     * The request is always queued, but it is drained only when the fragment is active. Otherwise
     * it waits for a later drain, such as the one in onResume.
     */
    protected fun enqueueRefresh(reason: RefreshReason, updateHint: RefreshHint? = null) {
        refreshQueue.add(RefreshRequest(reason, updateHint))
        if (isActive()) {
            drainRefreshQueue()
        }
    }

    /**
     * Does nothing without an activity, and the !! throws if the layout lacks fragmentWebView.
     * onViewReady runs only on a fresh creation, because restored state is applied in
     * onViewStateRestored.
     */
    private fun setupView(parent: View, savedInstanceState: Bundle?) {
        val activity = activity
        if (activity != null) {
            val webView = findWebView(parent)!!
            clearStaleCache(webView)
            val browser = BrowserFactory.createBrowser(activity, webView)

            this.browser = browser

            val pagingBar = parent.findViewById<ProgressBar>(R.id.fragmentWebViewProgress)
            this.progressBar = pagingBar
            // Stays visible until finishedLoadingUrl hides it.
            pagingBar?.visibility = View.VISIBLE

            // Method references let subclass overrides of shouldOverrideUrl and finishedLoadingUrl
            // receive the bridge's callbacks.
            browser.callbacks = JsBridge.Callbacks(this::shouldOverrideUrl, this::finishedLoadingUrl)
            browserSession = PluginRouter(activity, browser)

            if (savedInstanceState == null)
                onViewReady(parent)
        }
    }

    open fun finishedLoadingUrl(url: String) {
        progressBar?.run { visibility = View.GONE }
    }

    /**
     * Runs on the main thread and silently skips when there is no activity or browser, or when the
     * activity is finishing. For example, "update" with {"a":1} becomes RxQueue.queue("update",
     * JSON.parse("{\"a\":1}")); inside a try/catch that logs errors to the console.
     */
    protected fun invokeJs(methodKind: String, json: JSONObject?) {
        lifecycleScope.launch(Dispatchers.Main) {
            val activity = this@WebViewFragment.activity ?: return@launch
            val browser = this@WebViewFragment.browser ?: return@launch
            if (activity.isFinishing)
                return@launch

            // Both values are passed as quoted JS string literals
            val jsonLiteral = if (json != null) "JSON.parse(${JSONObject.quote(json.toString())})" else "null"
            val command = "RxQueue.queue(${JSONObject.quote(methodKind)}, $jsonLiteral);"

            browser.evaluateJavascript("try {$command} catch (e) {console.log(e);}")
        }
    }

    protected open fun onViewReady(fragmentView: View) {}

    class UpdateTypeHint(val updateType: PNData.UpdateType): RefreshHint()

    class UnitHint(private val unitId: Long): RefreshHint()

    /**
     * Hint classes do not override equals, so hints compare by identity.
     */
    abstract class RefreshHint

    /**
     * Called by drainRefreshQueue with the merged reason and hint; the default does nothing.
     */
    protected open fun onRefresh(reason: RefreshReason, updateHint: RefreshHint? = null) {}

    protected fun readArguments(arguments: Bundle) {
    }
    protected fun assetUrl(relPath: String) =
        "${assetBaseUrl ?: "file:///android_asset"}/www/$relPath"
    /**
     * @return true if was handled
     */
    override fun back() =
        browser?.handleBack() == true

    open fun shouldOverrideUrl(url: String): Boolean? = null

    protected fun loadUrl(uri: String) {
        browser?.loadUrl(uri)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * These registrations are paired with onDestroy, so events can still queue refreshes while the
     * view is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run(this::readArguments)
        pushRegistrar.register("GenericPn", pushReceiver)
        ConfigurationStore.instance.registrar.register(
            "UserDetailsChangedEvent",
            userDetailsWatcher
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paired with unlock in onDestroyView.
        ActivityHelper.lock(activity)
        val contentView = inflater.inflate(R.layout.webview_fragment_layout, container, false)
        setupView(contentView, savedInstanceState)
        return contentView
    }

    override fun onDestroy() {
        ConfigurationStore.instance.registrar.unregister(
            "UserDetailsChangedEvent",
            userDetailsWatcher
        )
        pushRegistrar.unregister("GenericPn", pushReceiver)
        super.onDestroy()
    }

    /**
     * The router is destroyed before the browser it wraps. Nulling both turns later invokeJs and
     * loadUrl calls into no-ops.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        ActivityHelper.unlock(activity)
        browserSession?.destroy()
        browserSession = null
        browser?.destroy()
        browser = null
    }

    /**
     * The explicit drain covers the case where isActive() is false here and enqueueRefresh skipped
     * draining. If it did drain, this call lands inside the 1000 ms window and schedules a delayed
     * retry.
     */
    override fun onResume() {
        super.onResume()
        enqueueRefresh(RefreshReason.ON_RESUME)
        drainRefreshQueue()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        browser?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        browser?.restoreState(savedInstanceState)
    }

    /**
     * Looked up in the shared registry by name and cast to PushDispatcher.
     */
    private val pushRegistrar: PushDispatcher =
        CallbackRegistry.getInstance().getOrCreate("PushNotificationRegistrar", PushDispatcher::class.java) as PushDispatcher

    private val pushReceiver = GenericPushReceiver()

    private val userDetailsWatcher = UserDetailsWatcher()

    /**
     * A concurrent queue lets requests be added from any thread without locking.
     */
    private val refreshQueue = ConcurrentLinkedQueue<RefreshRequest>()

    /**
     * -1 marks that no drain has happened yet.
     */
    private val lastRefreshTime = AtomicLong(-1)

    /**
     * PUSH_NOTIFICATION and UNIT_ASSIGNMENT tie at 2, so whichever is queued first wins the merge.
     */
    enum class RefreshReason(val priority: Int) {
        PUSH_NOTIFICATION(2),
        ON_RESUME(1),
        UNIT_ASSIGNMENT(2)

    }

    private class RefreshRequest(val reason: RefreshReason, val hint: RefreshHint? = null) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RefreshRequest) return false

            if (reason != other.reason) return false
            // Hints are equal only when they are the same object, because hint classes keep the
            // default equals.
            if (hint != other.hint) return false

            return true
        }

        override fun hashCode(): Int {
            var result = reason.hashCode()
            result = 31 * result + (hint?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "RefreshCauses(reason=$reason, hint=$hint)"
        }
    }

    /**
     * Equality looks only at unitId, the one field the watcher compares.
     */
    private class UserDetailsSnapshot(val unitId: Long) {
        constructor(userDetails: UserDetails): this(userDetails.unitId)

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UserDetailsSnapshot) return false

            return unitId == other.unitId
        }

        override fun hashCode(): Int {
            return unitId.hashCode()
        }

        override fun toString(): String {
            return "ComparedUserDetailsData(unitId=$unitId)"
        }
    }

    /**
     * The snapshot is taken when the fragment is built. If the unit goes from 5 to 7, run queues
     * UNIT_ASSIGNMENT with UnitHint(7), and a second run with 7 queues nothing.
     */
    private inner class UserDetailsWatcher : Runnable {
        private var snapshot = UserDetailsSnapshot(ConfigurationStore.instance.userDetails)

        override fun run() {
            val current = UserDetailsSnapshot(
                ConfigurationStore.instance.userDetails
            )
            val old = snapshot
            if (current.unitId != old.unitId) {
                enqueueRefresh(
                    RefreshReason.UNIT_ASSIGNMENT,
                    UnitHint(current.unitId)
                )
            }
            snapshot = current
        }
    }

    /**
     * The payload-only overload is ignored. Code 103 adds an update-type hint, and any other code
     * queues a push refresh without a hint.
     */
    private inner class GenericPushReceiver : PushListener {
        override fun onPush(context: Context, pnGenPayload: GenericPushPayload) {
        }

        override fun onPush(context: Context, mmisCode: Int, pnData: PNData) {
            if (mmisCode == 103)
                enqueueRefresh(RefreshReason.PUSH_NOTIFICATION, UpdateTypeHint(pnData.updateType))
            else
                enqueueRefresh(RefreshReason.PUSH_NOTIFICATION)
        }
    }

    companion object {
        /**
         * Shared by all instances; while it is null, assetUrl falls back to the android_asset
         * path.
         */
        private var assetBaseUrl: String? = null
    }
}
