package com.zoho.livechat.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import appstate.ApplicationManager
import com.zoho.livechat.android.listeners.RegisterListener
import com.zoho.livechat.android.listeners.UnRegisterListener
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil

/** The live chat SDK's entry points: whether it runs, who the visitor is, and what the next chat starts with. */
object ZohoLiveChat {

    private const val PREFS = "siq_visitor"

    @JvmStatic
    fun getApplicationManager(): ApplicationManager? = ApplicationManager.takeIf { it.application != null }

    /** The SDK runs once the host app's application is known and the chat was not switched off. */
    @JvmStatic
    fun isSDKEnabled(): Boolean =
        ApplicationManager.application != null && LiveChatUtil.preferences?.getBoolean("sdk_disabled", false) != true

    private fun visitorPrefs() = ApplicationManager.getContext()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Takes [userId] as the visitor of every later chat. */
    @JvmStatic
    fun registerVisitor(userId: String?, listener: RegisterListener?) {
        val prefs = visitorPrefs()
        if (userId.isNullOrBlank() || prefs == null) {
            listener?.onFailure(600, if (prefs == null) "SDK not initialised" else "Invalid user id")
            return
        }
        prefs.edit().putString("user_id", userId).apply()
        listener?.onSuccess()
    }

    /** Forgets the registered visitor and their details. */
    @JvmStatic
    fun unregisterVisitor(context: Context?, listener: UnRegisterListener?) {
        val prefs = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs == null) {
            listener?.onFailure(600, "No context")
            return
        }
        prefs.edit().clear().apply()
        listener?.onSuccess()
    }

    /** Details of the visitor that the chat sends with their first message. */
    object Visitor {
        @JvmStatic
        fun setEmail(email: String?) { visitorPrefs()?.edit()?.putString("email", email)?.apply() }

        @JvmStatic
        fun setContactNumber(number: String?) { visitorPrefs()?.edit()?.putString("contact_number", number)?.apply() }

        /** The name that the chat shows for the visitor (read back by LiveChatUtil.getVisitorName). */
        @JvmStatic
        fun setName(name: String?) { LiveChatUtil.preferences?.edit()?.putString("visitor_name", name)?.apply() }

        /** Adds a detail about the visitor, as [key] = [value], to what their chats carry. */
        @JvmStatic
        fun addInfo(key: String, value: String?) { visitorPrefs()?.edit()?.putString("info_$key", value)?.apply() }
    }

    object VisitorInfo {
        @JvmStatic
        fun getEmail(): String? = visitorPrefs()?.getString("email", null)
    }

    /** The question that the next chat opens with, when the app set one, and opening the chat. */
    object Chat {
        @Volatile
        private var question: String? = null

        @JvmStatic
        fun setQuestion(value: String?) { question = value }

        @JvmStatic
        fun getQuestion(): String? = question

        /** Opens the chat screen from [context]; the question set, if any, waits in its message box for the visitor to send. */
        @JvmStatic
        fun show(context: Context) {
            val intent = Intent(context, ChatActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * The app's own actions that bot cards may start ("client actions"): the names the app registered, and the handler
     * that runs them and answers through a [com.zoho.livechat.android.listeners.SalesIQCustomActionListener]. Cards
     * leave out the client actions whose names are not registered.
     */
    object CustomActionRegistry {
        fun interface Handler {
            fun handleCustomAction(request: ClientActionRequest, listener: com.zoho.livechat.android.listeners.SalesIQCustomActionListener)
        }

        private val names = java.util.concurrent.CopyOnWriteArraySet<String>()

        @Volatile
        private var handler: Handler? = null

        @JvmStatic
        fun registerAction(name: String) { names.add(name) }

        @JvmStatic
        fun unregisterAction(name: String) { names.remove(name) }

        @JvmStatic
        fun getRegisteredActions(): Set<String> = names

        @JvmStatic
        fun setActionHandler(value: Handler?) { handler = value }

        @JvmStatic
        fun getActionHandler(): Handler? = handler
    }

    /** Whether the details of the visitor's assets were loaded: 0 not yet, 1 loading, 2 loaded. */
    object AssetDetailsState {
        @Volatile
        private var state: Int = 0

        @JvmStatic
        fun setCurrentState(value: Int) { state = value }

        @JvmStatic
        fun getCurrentState(): Int = state
    }
}
