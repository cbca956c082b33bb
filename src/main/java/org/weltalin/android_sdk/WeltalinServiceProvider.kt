/*
 * A ContentProvider used for its onCreate hook, which calls setupAcra on the Application once per
 * process. The companion flag keeps that setup from running again if another instance is created.
 */
package org.weltalin.android_sdk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import org.weltalin.android_sdk.util.setupAcra

/**
 * This class is responsible for setting up Acra for Error handling.
 */
class WeltalinServiceProvider : ContentProvider() {

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance in the process.
         */
        private var created = false
    }

    override fun onCreate(): Boolean {
        // Repeat calls return immediately and skip setup.
        if (created) return false
        // Casts the application context to Application because setupAcra is called as an extension
        // on Application.
        val ctx = this.context?.applicationContext
        (ctx as Application).setupAcra()
        created = true
        return false
    }

    override fun getType(uri: Uri): String? = TODO("Not yet implemented")
    override fun insert(uri: Uri, values: ContentValues?): Uri? = TODO("Not yet implemented")
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = TODO("Not yet implemented")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = TODO("Not yet implemented")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        TODO("Not yet implemented")


}
