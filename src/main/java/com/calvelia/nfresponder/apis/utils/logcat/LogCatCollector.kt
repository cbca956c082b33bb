/*
 * Builds a timestamped zip in the external cache that holds a full system log dump and the app's
 * own log files, then uploads the raw system log and, for WITH_EMAIL, opens an email chooser with
 * the zip attached. sendLog is the only public entry point: it starts work on main, lets just one
 * send run at a time through the sending flag, runs collect through cor, and then branches on
 * SendLogType. The upload is launched as a separate block with its own result callback.
 */
package com.calvelia.nfresponder.apis.utils.logcat

import android.content.Context
import android.content.Intent
import app.concurrency.ManagedScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.files.AttachFileProvider
import zs.AppVersionInfo
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.readBytes

object LogCatCollector {

    /**
     * Created on first use; it runs collect and is also passed to LogUploader.
     */
    val cor by lazy { ManagedScope(ManagedScope.namedContext("LogCollectorCor")) }

    private data class CollectedLog(
        val zipFile: File,
        val systemLog: ByteArray?
    )

    enum class SendLogType {
        SILENT,
        WITH_EMAIL;

        /**
         * With only these two constants this holds for every value, so the upload branch is
         * entered for both types.
         */
        fun isSilentOrWithEmail() = this == SILENT || this == WITH_EMAIL
        fun isWithEmail() = this == WITH_EMAIL
    }

    // guards against collecting and sending more than one log at a time
    private val sending = AtomicBoolean(false)

    /**
     * Copies the file in 128 KiB chunks into an entry named after the file. Any exception is
     * swallowed, so one unreadable file does not abort the rest of the archive.
     */
    private fun addFileToZip(zipOutputStream: ZipOutputStream, file: File) {
        try {
            zipOutputStream.putNextEntry(ZipEntry(file.name))
            val inputStream = BufferedInputStream(FileInputStream(file))
            var count: Int
            val buffer = ByteArray(0x20000)
            try {
                // read returns -1 at end of stream, which ends the loop.
                while (inputStream.read(buffer).also { count = it } > 0) {
                    zipOutputStream.write(buffer, 0, count)
                }
            } finally {
                inputStream.close()
            }
            zipOutputStream.flush()
            zipOutputStream.closeEntry()
        } catch (e: Exception) {
        }
    }

    /**
     * Locked on the object, so two calls never write the archive at the same time. The file name
     * takes the form logcat_yyyy-MM-dd_HH-mm-ss.zip.
     */
    @Synchronized
    private fun collect(context: Context): CollectedLog {

        val currentTimestamp = SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ss", Locale.ENGLISH).format(Date())

        // make a folder
        val folder = File(context.externalCacheDir, "logs")
        folder.mkdirs()

        // compressed target
        val basename = "logcat_${currentTimestamp}"
        val compressedLogcat = File(folder, "$basename.zip")

        // create the zip output stream
        val output = ZipOutputStream(BufferedOutputStream(FileOutputStream(compressedLogcat)))
        var bytes: ByteArray? = null
        try {

        // add logcat output
        output.putNextEntry(ZipEntry("$basename.system.log"))
        // The raw bytes are kept so the upload can send them without reading the zip again. If
        // exec throws an IOException, the entry stays empty and bytes is null.
        bytes = try {
            // -d dumps the buffer and exits, threadtime adds thread ids and timestamps, and *:V
            // includes every tag at verbose level.
            val process = Runtime.getRuntime().exec("logcat -d -v threadtime *:V")
            try {
                process.inputStream.use { it.readBytes() }.also {
                    output.write(it)
                }
            } finally {
                // Destroyed even when reading fails, so the child process does not linger.
                process.destroy()
            }
        } catch (ioe: IOException) {
            null
        }

        // flush and close the entry
        output.flush()
        output.closeEntry()

        // add apps logs
        val logFiles = Log.harvestLogs(context)
        // Each harvested file becomes its own entry beside the system log.
        logFiles.forEach { file ->
            addFileToZip(output, file)
        }

        // flush and close
        output.flush()
        } finally {
            // Closing writes the zip's central directory. Without it the archive would not be
            // readable.
            output.close()
        }

        return CollectedLog(compressedLogcat, bytes)
    }

    private fun shareByEmail(volatileContext: Context, file: File) {
        // Uses the application context, which is why both intents need FLAG_ACTIVITY_NEW_TASK to
        // start an activity.
        val context = volatileContext.applicationContext
        val details = ConfigurationStore.instance.userDetails
        val intent = Intent(Intent.ACTION_SEND)

        intent.type = "application/octet-stream"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.support_email)))
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Log from " + context.getString(R.string.app_name) + ": " + details.userName + ", " + AppVersionInfo.getVersionName() + " (Android), " + details.organizationName
        )
        intent.putExtra(Intent.EXTRA_TEXT, "A user would like you to look at some log.")

        // If the zip is missing or unreadable, nothing is shown and the method returns without
        // notice.
        if (file.exists() && file.canRead()) {
            intent
                .putExtra(Intent.EXTRA_STREAM, AttachFileProvider.getShareUri(volatileContext, file))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            context.startActivity(
                Intent.createChooser(intent, context.getString(R.string.pickAnAppForEmail))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    fun sendLog(
        context: Context,
        sendLogType: SendLogType = SendLogType.WITH_EMAIL,
        onDone: (() -> Unit)? = null,
        onSentInBackground: (Boolean) -> Unit = {}
    ) {
        launchOnMain {
            val appContext = context.applicationContext

            // A call made while another send is running returns at once, and onDone is not
            // invoked.
            if (!sending.compareAndSet(false, true)) {
                return@launchOnMain
            }

            try {
                val collected = cor.execute { collect(appContext) }

                // in background, send log to api
                if (sendLogType.isSilentOrWithEmail()) {
                    launchOnMain {
                        val uploader = LogUploader(cor)
                        // When the system log could not be read, nothing is uploaded and
                        // onSentInBackground is never called.
                        val systemLog = collected.systemLog ?: return@launchOnMain

                        val generated = uploader.sendAsZip(systemLog)
                        // reported is false when sendAsZip returns null or an empty url. Otherwise
                        // it is reportAsItem's result.
                        val reported = generated?.url?.takeIf { it.isNotEmpty() }
                            ?.let { uploader.reportAsItem(context, generated, "--LOG--", LogUploader.ReportLevel.WARNING) } ?: false

                        onSentInBackground.invoke(reported)
                    }
                }

                // by email
                if (sendLogType.isWithEmail()) {
                    shareByEmail(appContext, collected.zipFile)
                    // Invoked only on the email path, after the chooser is started.
                    onDone?.invoke()
                }
            } catch (e: IOException) {
                // Only IOException is caught here.
                Log.logThrowable(e)
            } finally {
                // Reset in finally, so a failed send does not block later ones.
                sending.set(false)
            }
        }
    }
}
