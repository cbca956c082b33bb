/*
 * Connects the app's stored user to the Zoho SalesIQ live-chat SDK and opens support chats through
 * it. runCycle starts SDK init. On success, ZohoInitListener clears old SDK data, hands over the
 * saved activity and registers the visitor. Only the register callback sets initialized, after
 * pushing the user's name and profile fields. tryOpenChat needs that flag and either shows the
 * chat on the SDK's current activity or leaves the question in pendingChat for a later openChat.
 * shutdown unregisters the visitor, and its success callback clears the flag so the next runCycle
 * starts over.
 */
package com.calvelia.nfresponder.apis.features.zoho

import android.app.Activity
import android.app.Application
import ax.InitConfig
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.listeners.InitListener
import com.zoho.livechat.android.listeners.RegisterListener
import com.zoho.livechat.android.listeners.UnRegisterListener
import com.zoho.salesiqembed.ZohoSalesIQ
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import util2.StringResolver
import app.work.SuspendableWorker

class ZohoRepo(private val application: Application) : SuspendableWorker {
    private var initialized = false
    private var activity: Activity? = null

    /**
     * Registration success is the only place initialized becomes true, so a failed registration
     * leaves the next runCycle free to try init again.
     */
    private val registerListener = object : RegisterListener {
        override fun onSuccess() {
            setUserDetails()
            initialized = true
        }

        override fun onFailure(code: Int, message: String?) {
        }
    }

    private val unregisterListener = object : UnRegisterListener {
        override fun onSuccess() {
            initialized = false
        }

        override fun onFailure(code: Int, message: String?) {
        }
    }

    private fun setUserDetails() {
        val userDetails: UserDetails = ConfigurationStore.getInstance().userDetails
        ZohoLiveChat.Visitor.setName(userDetails.firstName + " " + userDetails.lastName)
        ZohoLiveChat.Visitor.addInfo("USERNAME", userDetails.userName)
        ZohoLiveChat.Visitor.addInfo("ProfileName", userDetails.profileName)
    }

    override suspend fun runCycle() {
        val userId = ConfigurationStore.getInstance().userId
        // Init runs only when the stored user id is not -1 and registration has not finished. The
        // flag changes only in the asynchronous callbacks, so a cycle run while init is still
        // pending calls init again.
        if (userId.toInt() != -1 && !isInitialized) {
            val initListener: InitListener = ZohoInitListener(userId.toString())
            try {
                ZohoSalesIQ.init(
                    application,
                    "YOUR_ZOHO_APP_KEY",
                    "YOUR_ZOHO_ACCESS_KEY",
                    InitConfig(),
                    initListener
                )
            } catch (e: RuntimeException) {
                // eat this error
                e.printStackTrace()
            }
        }
    }

    private inner class ZohoInitListener(private val userId: String) : InitListener {
        override fun onInitSuccess() {
            // Checked again because this callback arrives later, and registration may have
            // finished in the meantime.
            if (!isInitialized) {
                // Data the SDK kept from an earlier visitor is cleared before this user id is
                // registered.
                ZohoSalesIQ.clearData(getApplicationValue().applicationContext)
                ZohoLiveChat.getApplicationManager()?.apply {
                    activity?.let { setCurrentActivity(it) }
                }
                ZohoLiveChat.registerVisitor(userId, registerListener)
            }
        }

        override fun onInitError(errorCode: Int, errorMessage: String?) {
        }
    }

    fun getApplicationValue() = application

    fun getActivityValue(): Activity? = activity

    val isInitialized: Boolean
        get() = initialized

    /** Activity handed to the chat SDK once it has been initialised. */
    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /** The question of a chat asked for while no screen was there to open it; MainActivity opens it on resume. */
    var pendingChat: String? = null

    fun openChat(activity: Activity) {
        setActivity(activity)
        // Takes the stored question and clears it, so a chat opened on a later resume is not asked
        // again. With no pending question, the SDK question is set to null.
        ZohoLiveChat.Chat.setQuestion(pendingChat)
        pendingChat = null
        ZohoLiveChat.Chat.show(activity)
    }

    /**
     * Every branch resumes synchronously, so the call returns at once. It gives true once the
     * question is set, even if no screen is in front, and false when the SDK is off, not yet
     * registered, or an SDK call throws a RuntimeException.
     */
    suspend fun tryOpenChat(): Boolean = suspendCoroutine { continuation ->
        if (ZohoLiveChat.isSDKEnabled() && isInitialized) {
            try {
                ZohoLiveChat.Chat.setQuestion(
                    StringResolver.getString(getApplicationValue(), R.string.zohoChatFirstQuestion)
                )
                // The chat opens from the screen in front; without one, when MainActivity next resumes.
                pendingChat = ZohoLiveChat.Chat.getQuestion()
                ZohoLiveChat.getApplicationManager()?.getCurrentActivity()?.let { openChat(it) }
                continuation.resume(true)
            } catch (e: RuntimeException) {
                continuation.resume(false)
            }
        } else {
            continuation.resume(false)
        }
    }

    override suspend fun shutdown() {
        if (ZohoLiveChat.isSDKEnabled()) {
            ZohoLiveChat.getApplicationManager()?.apply {
                // Runs only when the SDK is enabled and has an application manager. The manager's
                // own context is used for unregistering.
                ZohoLiveChat.unregisterVisitor(getContext(), unregisterListener)
            }
        }
    }

    companion object
}
