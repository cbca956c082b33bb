package appstate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * The live chat's view of the host app: its application, the activity in front, a main-thread handler, and a
 * screenshot of that activity that the visitor may share in the chat.
 */
object ApplicationManager {

    var application: Application? = null
    private var currentActivity: WeakReference<Activity>? = null
    private var pendingScreenshot: Bitmap? = null
    private var trackingSource: String = "SDK"

    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Whether the chat ended since the screen was last opened. */
    @Volatile
    var isChatEnded: Boolean = false
        private set

    @JvmStatic
    fun getContext(): Context? = application?.applicationContext

    @JvmStatic
    fun getAppContext(): Context? = getContext()

    @JvmStatic
    fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity?.let { WeakReference(it) }
        if (application == null) application = activity?.application
    }

    @JvmStatic
    fun getCurrentActivity(): Activity? = currentActivity?.get()

    @JvmStatic
    fun getTrackingSource(): String = trackingSource

    @JvmStatic
    fun setTrackingSource(source: String) {
        trackingSource = source
    }

    /** Draws the content of [activity] into a bitmap that waits to be shared. */
    @JvmStatic
    fun takeScreenshot(activity: Activity) {
        val root = activity.window?.decorView?.rootView ?: return
        if (root.width <= 0 || root.height <= 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        pendingScreenshot = bitmap
    }

    /** Hands over the screenshot waiting to be shared, once. */
    @JvmStatic
    fun handlePendingScreenshot(): Bitmap? = pendingScreenshot.also { pendingScreenshot = null }

    /** Whether the host app has a started activity, as the lifecycle tracker last reported. */
    @Volatile
    var isAppInForeground: Boolean = false
        private set

    @JvmStatic
    fun handleActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (application == null) application = activity.application
    }

    @JvmStatic
    fun handleActivityStarted(activity: Activity) {
        setCurrentActivity(activity)
    }

    @JvmStatic
    fun handleActivityResumed(activity: Activity) {
        setCurrentActivity(activity)
    }

    @JvmStatic
    fun handleActivityPaused(activity: Activity) {
        // The activity stays current until another one takes its place or it is destroyed.
    }

    @JvmStatic
    fun handleActivityStopped(activity: Activity) {
        // The activity stays current until another one takes its place or it is destroyed.
    }

    @JvmStatic
    fun handleActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Nothing of the chat is kept in the activity's saved state.
    }

    @JvmStatic
    fun handleActivityDestroyed(activity: Activity) {
        if (getCurrentActivity() === activity) currentActivity = null
    }

    fun onAppForeground() {
        isAppInForeground = true
    }

    fun onAppBackground() {
        isAppInForeground = false
    }

    @JvmStatic
    fun onEndChat() {
        isChatEnded = true
        pendingScreenshot = null
    }

    @JvmStatic
    fun onChatScreenOpened() {
        isChatEnded = false
    }
}
