/*
 * Supplies ACRA with a crash-report attachment. When asked, it writes logs from the SDK database
 * into a temporary file in the app's files directory and waits for the write to finish. It then
 * returns a content URI for that file through ACRA's content provider.
 */
package org.weltalin.android_sdk.util

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.acra.attachment.AcraContentProvider
import org.acra.config.CoreConfiguration
import org.acra.file.Directory
import org.weltalin.android_sdk.WeltalinSdk
import org.acra.attachment.AttachmentUriProvider

internal class LogProvider : AttachmentUriProvider{
    override fun getAttachments(context: Context, configuration: CoreConfiguration): List<Uri> {
        println("IN ATTACH URI PROVIDER")
        val dir = Directory.FILES
        val logFile = dir.getFile(context, "crash-logs-tmp.txt")
        // runBlocking holds the reporting thread until the file is fully written, so the URI below
        // points at finished content.
        runBlocking {
            val db = WeltalinSdk.getDb(context)
            logsToFile(db, logFile, -1000)
        }
        println("IN ATTACH URI PROVIDER AFTER WRITE")
        // Must use the same directory and file name as the write above, or a different file would
        // be attached.
        val uri = AcraContentProvider.getUriForFile(context, dir, "crash-logs-tmp.txt")
        println("IN ATTACH URI: uri = $uri")
        return listOf(uri)
    }

}
