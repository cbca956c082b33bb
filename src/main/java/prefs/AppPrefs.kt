package prefs

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zoho.livechat.android.provider.MobilistenInitProvider

/**
 * The live chat's stored state (which chat is open, whether the chat screen shows) and its display helpers:
 * dp conversion, screen size and the typefaces of its texts.
 */
object AppPrefs {

    private const val PREFS = "siq_app_prefs"

    /** Told when the chat screen is shown or hidden. */
    fun interface ChatScreenListener {
        fun onChatScreenVisibilityChanged(visible: Boolean)
    }

    @JvmStatic
    var chatScreenListener: ChatScreenListener? = null

    @JvmStatic
    fun getPreferences(): SharedPreferences = MobilistenInitProvider.application!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun getPrefs(): SharedPreferences = getPreferences()

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences? =
        MobilistenInitProvider.application?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        getSharedPreferences()?.edit()?.apply { block(); apply() }
    }

    // ---- chat state

    @JvmStatic
    fun isChatActive(): Boolean = getSharedPreferences()?.getBoolean("chat_active", false) ?: false

    /** Records whether a chat is active, and which one. */
    @JvmStatic
    fun setChatActive(active: Boolean, chatId: String?) = edit {
        putBoolean("chat_active", active)
        putString("active_chat_id", chatId)
    }

    @JvmStatic
    fun setActiveChat(active: Boolean, conversationId: String?) = edit {
        putBoolean("active_conversation", active)
        putString("active_conversation_id", conversationId)
    }

    /** Sets whether the chat [chatId] waits for something from the visitor. */
    @JvmStatic
    fun setFlag(flag: Boolean, chatId: String?) = edit { putBoolean("flag_$chatId", flag) }

    @JvmStatic
    fun setLastClosedChid(chatId: String?) = edit { putString("last_closed_chid", chatId) }

    @JvmStatic
    fun setChatScreenVisible(visible: Boolean) {
        edit { putBoolean("chat_screen_visible", visible) }
        chatScreenListener?.onChatScreenVisibilityChanged(visible)
    }

    @JvmStatic
    fun setChatScreenMinimized(minimized: Boolean) = edit { putBoolean("chat_screen_minimized", minimized) }

    @JvmStatic
    fun isChatEnabled(): Boolean = getSharedPreferences()?.getBoolean("chat_enabled", true) ?: true

    @JvmStatic
    fun isHandOffDisabled(): Boolean = getSharedPreferences()?.getBoolean("handoff_disabled", false) ?: false

    @JvmStatic
    fun isReadReceiptEnabled(): Boolean = getSharedPreferences()?.getBoolean("read_receipt", true) ?: true

    // ---- network

    /** Whether the device has a network that reaches the internet. */
    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        val context = MobilistenInitProvider.application ?: return false
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @JvmStatic
    fun isConnected(): Boolean = isNetworkAvailable()

    // ---- sizes

    @JvmStatic
    fun dpToPx(dp: Float): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    @JvmStatic
    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    @JvmStatic
    fun dp(dp: Float): Int = dpToPx(dp)

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    @JvmStatic
    fun getStatusBarHeight(): Int {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    // ---- typefaces

    private val regular: Typeface by lazy { Typeface.create("sans-serif", Typeface.NORMAL) }
    private val medium: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }

    @JvmStatic fun getRegularTypeface(): Typeface = regular
    @JvmStatic fun getRegularFont(): Typeface = regular
    @JvmStatic fun getTextTypeface(): Typeface = regular
    @JvmStatic fun getBodyTypeface(): Typeface = regular
    @JvmStatic fun getTypeface(): Typeface = regular
    @JvmStatic fun getTimeTypeface(): Typeface = regular
    @JvmStatic fun getLabelTypeface(): Typeface = regular
    @JvmStatic fun getMediumTypeface(): Typeface = medium
    @JvmStatic fun getMediumFont(): Typeface = medium
    @JvmStatic fun getTitleTypeface(): Typeface = medium
    @JvmStatic fun getHeadingTypeface(): Typeface = medium
    @JvmStatic fun getButtonTypeface(): Typeface = medium
}
