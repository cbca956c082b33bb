package com.zoho.livechat.android.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.util.Locale

/** App-wide helpers of the live chat: toasts, layout direction, the app's package and its stored preferences. */
object MobilistenUtil {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Shows [message] as a toast on the main thread; nothing without a message or an application. */
    @JvmStatic
    @JvmOverloads
    fun showToast(message: String?, duration: Int = Toast.LENGTH_SHORT) {
        val context = MobilistenInitProvider.appContext ?: return
        if (message.isNullOrEmpty()) return
        mainHandler.post { Toast.makeText(context, message, duration).show() }
    }

    @JvmStatic
    @JvmOverloads
    fun showToast(messageRes: Int, duration: Int = Toast.LENGTH_SHORT) {
        val context = MobilistenInitProvider.appContext ?: return
        showToast(context.getString(messageRes), duration)
    }

    @JvmStatic
    fun showToastFromResource(messageRes: Int) = showToast(messageRes, Toast.LENGTH_SHORT)

    /** Whether the device's language is written right to left. */
    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun isRightToLeft(): Boolean = isRtl()

    @JvmStatic
    fun getPackageName(): String? = MobilistenInitProvider.appContext?.packageName

    @JvmStatic
    fun appPackageName(): String? = getPackageName()

    /** The live chat's common preferences, stored under the names of [PreferenceKey]. */
    class SharedPreferences private constructor(private val context: Context) {

        private val preferences = context.getSharedPreferences("siq_common_preferences", Context.MODE_PRIVATE)

        fun getString(key: PreferenceKey, defaultValue: String?): String? = preferences.getString(key.key, defaultValue)

        fun setValue(key: PreferenceKey, value: Any?) {
            val editor = preferences.edit()
            when (value) {
                null -> editor.remove(key.key)
                is Boolean -> editor.putBoolean(key.key, value)
                is Int -> editor.putInt(key.key, value)
                is Long -> editor.putLong(key.key, value)
                else -> editor.putString(key.key, value.toString())
            }
            editor.apply()
        }

        companion object {
            @Volatile
            private var instance: SharedPreferences? = null

            @JvmStatic
            fun getInstance(): SharedPreferences = instance ?: synchronized(this) {
                instance ?: SharedPreferences(MobilistenInitProvider.appContext!!).also { instance = it }
            }

            @JvmStatic
            fun getDataSource(): SharedPreferences = getInstance()
        }
    }

    /** Finds the MIME type of a file from the content resolver, or else from its extension. */
    class MimeTypeHelper private constructor() {

        fun getMimeType(uri: Uri?): String? {
            uri ?: return null
            val context = MobilistenInitProvider.appContext
            if (uri.scheme == "content" && context != null) {
                context.contentResolver.getType(uri)?.let { return it }
            }
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())?.lowercase(Locale.ROOT)
            return extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        }

        companion object {
            @JvmStatic
            val instance: MimeTypeHelper by lazy { MimeTypeHelper() }

            fun getMimeType(uri: Uri?): String? = instance.getMimeType(uri)
        }
    }
}
