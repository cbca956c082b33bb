package com.zoho.livechat.android.provider

import android.net.Uri

/** Addresses of the live chat tables in the app's content provider. */
object ZohoLDContract {
    const val AUTHORITY = "com.zoho.livechat.android.provider"

    @JvmField
    val BASE_CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY")

    object ChatColumns {
        @JvmField
        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath("chats").build()
    }

    object MessageColumns {
        @JvmField
        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath("messages").build()
    }
}
