package com.zoho.livechat.android.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Started by the system before the app's first activity; it only records the application, so that the live chat
 * module reaches a context without one being passed around. It serves no data.
 */
class MobilistenInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        (context?.applicationContext as? Application)?.let { application = it }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        @JvmStatic
        var application: Application? = null

        @JvmStatic
        val appContext: Context?
            get() = application?.applicationContext

        @JvmStatic
        @JvmName("application")
        fun getApplication(): Application? = application

        @JvmStatic
        @JvmName("context")
        fun getContext(): Context? = appContext
    }
}
