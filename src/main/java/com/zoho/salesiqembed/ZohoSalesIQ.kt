package com.zoho.salesiqembed

import android.app.Activity
import android.app.Application
import android.content.Context
import app.lifecycle.LifecycleTracker
import appstate.ApplicationManager
import com.zoho.livechat.android.comm.LiveChatConnection
import com.zoho.livechat.android.listeners.InitListener
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider

/** The SDK's public entry: starting it for the app, the chat window's title, and what the visitor looks at. */
object ZohoSalesIQ {

    private const val PREFS = "siq_sdk"

    /** Who opened a chat: the SDK's own screens or the app. */
    enum class ActionSource { SDK, APP }

    /** What a knowledge base resource is. */
    enum class ResourceType { Articles }

    /**
     * Starts the SDK for [application] with the app's keys, and tells [listener]. The keys are kept for the calls
     * to the chat's server; an empty key is refused.
     */
    @JvmStatic
    fun init(application: Application, appKey: String?, accessKey: String?, config: Any?, listener: InitListener?) {
        if (appKey.isNullOrBlank() || accessKey.isNullOrBlank()) {
            listener?.onInitError(601, "App key and access key are needed")
            return
        }
        MobilistenInitProvider.application = application
        ApplicationManager.application = application
        // From here on the SDK follows the app's screens; init runs from a screen in front.
        LifecycleTracker.initialize(application, true)
        application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("app_key", appKey).putString("access_key", accessKey).apply()
        // The SDK's real-time layer: the operators joining the visitor's conversations.
        LiveChatConnection.connect(application)
        listener?.onInitSuccess()
    }

    /** Forgets the visitor's chats and the SDK's stored state. */
    @JvmStatic
    fun clearData(context: Context?) {
        context ?: return
        CursorUtility.getChats().forEach { CursorUtility.deleteConversation(context.contentResolver, it.visitorid, it.chid, true, false) }
        for (name in listOf("siq_session", "siq_app_prefs", "siq_visitor", "siq_common_preferences")) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }

    /** The chat window's title that the app set; null for the default one. */
    object Chat {
        @Volatile
        private var title: String? = null

        @JvmStatic
        fun setTitle(value: String?) { title = value }

        @JvmStatic
        fun getTitle(): String? = title
    }

    object Tracking {
        /** The app id to report for [source]: the app key the SDK was started with. */
        @JvmStatic
        fun resolve(source: String?): String? =
            ApplicationManager.getContext()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getString("app_key", null)
    }

    /** The knowledge base's resources, shown on the chat server's site. */
    object KnowledgeBase {
        /** Opens the resource [id] of [type] in the browser and tells [listener] whether it could. */
        @JvmStatic
        fun open(type: ResourceType, id: String?, listener: com.zoho.livechat.android.modules.knowledgebase.ui.listeners.OpenResourceListener?) {
            val context = ApplicationManager.getCurrentActivity() ?: ApplicationManager.getContext()
            val base = com.zoho.livechat.android.constants.UrlUtil.getBaseUrl()
            if (context == null || id.isNullOrBlank() || base.isEmpty()) {
                listener?.onFailure(404, "No ${type.name.lowercase()} resource $id to open")
                return
            }
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("$base/${type.name.lowercase()}/$id"))
            if (context !is Activity) intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
                listener?.onSuccess()
            } catch (e: android.content.ActivityNotFoundException) {
                listener?.onFailure(500, e.message ?: "No app opens $base")
            }
        }
    }

    object ActivityUtil {
        /** The title of the screen the visitor looks at: the activity's title, else its class name. */
        @JvmStatic
        fun getPageTitle(activity: Activity?): String? =
            activity?.title?.toString()?.takeIf { it.isNotBlank() } ?: activity?.javaClass?.simpleName
    }
}
