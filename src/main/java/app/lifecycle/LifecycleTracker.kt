/*
 * Follows activity lifecycles for the whole app through one registered callback instance. It
 * counts started activities to decide whether the app is in the foreground and tells the live chat
 * SDK's application manager when that state changes. It keeps weak references to created
 * activities, with a second list for chat activities. Every callback is forwarded to
 * ApplicationManager. Until initialize registers the instance, the count stays 0 and
 * isInForeground returns false.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.utils.LiveChatUtil
import java.lang.ref.WeakReference
import appstate.ApplicationManager
import com.zoho.livechat.android.ui.activities.ChatActivity
class LifecycleTracker private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {

        /**
         * Cleared after the first registration, so later initialize calls do nothing.
         */
        private var enabled = true

        private var inForeground = false

        @JvmStatic
        val sharedInstance = LifecycleTracker()

        @JvmStatic
        fun isInForeground(): Boolean = inForeground

        @JvmStatic
        fun initialize(application: Application, forceAppToForeground: Boolean = false) {
            if (enabled) {
                application.registerActivityLifecycleCallbacks(sharedInstance)
                enabled = false
                // For when initialize runs after an activity is already visible: a count of 1 lets
                // that activity's later stop take the count to 0 and report background.
                if (forceAppToForeground) {
                    inForeground = true
                    sharedInstance.startedCount = 1
                }
            }
        }
    }
    /**
     * Weak references keep destroyed activities from being held in memory by these lists.
     */
    private val activities = ArrayList<WeakReference<Activity?>>()
    private val chatActivities = ArrayList<WeakReference<ChatActivity?>>()
    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        ApplicationManager.handleActivityStarted(activity)
        // Only the first started activity turns on foreground. For example, A starts (count 1,
        // foreground), B starts (2), then A stops (1), and nothing changes.
        if (++startedCount == 1) {
            inForeground = true
            val applicationManager = ZohoLiveChat.getApplicationManager()
            if (applicationManager!=null) applicationManager.onAppForeground()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        ApplicationManager.handleActivityStopped(activity)
        // The count reaches 0 only when the last started activity stops, which switches the app to
        // background.
        if (--startedCount == 0) {
            inForeground = false
            val applicationManager = ZohoLiveChat.getApplicationManager()
            if (applicationManager!=null) applicationManager.onAppBackground()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(WeakReference(activity))
        ApplicationManager.handleActivityCreated(activity, savedInstanceState)
        if (activity is ChatActivity) {
            chatActivities.add(WeakReference(activity))
        }
    }

    fun getPreviousActivity(): Activity? {
        var previousActivity: Activity? = null
        // The second-to-last entry in creation order. The result is null if there are fewer than
        // two entries or if that activity has been garbage collected.
        if (activities.size > 1) {
          previousActivity =  activities[activities.size - 2].get()
        }
        return previousActivity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Removes the newest entry that matches, and -1 from indexOfLast skips removal. Entries
        // whose activity was collected are not matched and stay in the list.
        activities.indexOfLast { activity == (it.get()) }.takeIf { it > -1 }?.let { activities.removeAt(it) }
        ApplicationManager.handleActivityDestroyed(activity)
        chatActivities.indexOfLast { activity == (it.get()) }.takeIf { it > -1 }?.let { chatActivities.removeAt(it) }
    }

    fun finishChatActivities() {
        try {
            // Turns references into activities first, skipping collected ones and those already
            // finishing.
            for (it in chatActivities.map { it.get() }) {
                if (it != null && !it.isFinishing) it.finish()
            }
            // After this clear, onActivityDestroyed finds no match here for the finished chat
            // activities.
            chatActivities.clear()
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
    }

    /**
     * These last callbacks only forward to ApplicationManager and change no tracker state.
     */
    override fun onActivityPaused(activity: Activity) {
        ApplicationManager.handleActivityPaused(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        ApplicationManager.handleActivityResumed(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        ApplicationManager.handleActivitySaveInstanceState(activity, outState)
    }

}
