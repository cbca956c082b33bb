/*
 * Shared helpers covering device and app identity, sensor compatibility, conversion from
 * elapsed-realtime to wall-clock time, API-level compatibility shims, file naming, argument
 * memoization and log shipping. Logs flow from the Room database through logsToFile, which pages
 * rows into a text file formatted by logsToString. sendLogs then uploads every file in the cache
 * logs directory to S3 using the shared Cognito credentials provider, and uploadAcraCrashReport
 * uploads a crash report the same way. timestampFormat is one shared formatter, and its only use
 * takes a lock on it.
 */
package org.weltalin.android_sdk.util

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.os.SystemClock
import androidx.room.withTransaction
import aws.sdk.kotlin.services.s3.model.PutObjectRequest
import aws.smithy.kotlin.runtime.content.ByteStream
import aws.smithy.kotlin.runtime.content.asByteStream
import com.google.android.gms.tasks.Task
import org.acra.data.CrashReportData
import org.weltalin.android_sdk.WeltalinSdk
import org.weltalin.android_sdk.aws.S3
import org.weltalin.android_sdk.db.LogMessage
import org.weltalin.android_sdk.db.SensorDatabase
import java.io.File
import java.io.PrintWriter
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Utils {
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Falls back to "noversion" both when the package lookup throws NameNotFoundException and when
     * versionName is null.
     */
    fun getAppVersion(context: Context): String {
        var result = "noversion"
        try {
            val pkgMgr = context.packageManager
            val pi = pkgMgr.getPackageInfoCompat(context.packageName, 0)
            result = pi.versionName ?: result
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return result
    }
}

const val weltalinExternalAppDirectoryName = "Example"

/**
 * SimpleDateFormat is not thread-safe, so logsToString synchronizes on this instance before
 * formatting.
 */
private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

/**
 * A single provider is shared by both S3 uploads, sendLogs and uploadAcraCrashReport.
 */
private val logsCredentials =
    S3.CognitoCredentialsProvider(
        "us-east-1:00000000-0000-0000-0000-000000000000",
        "us-east-1",
    )

/**
 * These are the sensor type constants that checkCompatibilty looks up.
 */
val requiredSensors =
    listOf(
        Sensor.TYPE_ACCELEROMETER,
        Sensor.TYPE_GYROSCOPE,
        Sensor.TYPE_MAGNETIC_FIELD,
        Sensor.TYPE_GAME_ROTATION_VECTOR
    )

val weltalinExternalAppParentDirectory = Environment.DIRECTORY_DOCUMENTS

/**
 * An already finished task resumes at once: its result on success, null on failure or
 * cancellation. Otherwise three listeners are added, and whichever outcome fires resumes the
 * coroutine, success with the result and failure or cancel with null.
 */
suspend fun <T> Task<T>.awaitResult(): T? {
    return suspendCoroutine { continuation ->
        if (isComplete) {
            if (isSuccessful) {
                continuation.resume(result)
            } else {
                continuation.resume(null)
            }
        } else {
            addOnSuccessListener { continuation.resume(result) }
            addOnFailureListener { continuation.resume(null) }
            addOnCanceledListener { continuation.resume(null) }
        }
    }
}


/**
 * Returns the CompatCheck with a flag that is true only when every required sensor type has a
 * default sensor, together with the list of missing type ids.
 */
fun checkCompatibilty(ctx: Context): CompatCheck {
    val mSensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val notFound = mutableListOf<Int>()
    for (sensor in requiredSensors) {
        if (mSensorManager.getDefaultSensor(sensor) == null) {
            notFound += sensor
        }
    }

    return CompatCheck(notFound.isEmpty(), notFound)
}

/**
 * Combines seconds and the nanosecond part into one Long, e.g. epochSecond 2 and nano 5 give
 * 2_000_000_005.
 */
fun currentTimeNanos(): Long = Instant.now().let { it.epochSecond * 1_000_000_000L + it.nano }

/**
 * Nanoseconds are truncated to whole milliseconds before conversion, e.g. 1_999_999 ns becomes 1
 * ms.
 */
fun elapsedRealtimeNanosToSystemTime(elapsedNanos: Long): Long =
    elapsedRealtimeToSystemTime(
        elapsedNanos.nanoseconds.inWholeMilliseconds)

/**
 * The offset between the wall clock and elapsed realtime is sampled at call time, so wall-clock
 * changes since the event shift the result.
 */
fun elapsedRealtimeNanosToSystemTimeNanos(elapsedNanos: Long): Long {
    return currentTimeNanos() - SystemClock.elapsedRealtimeNanos() + elapsedNanos
}

/**
 * Takes the current wall-clock minus elapsed offset and adds the event time, e.g. wall 10_000,
 * elapsed 4_000, event 3_500 gives 9_500, which is 500 ms before now.
 */
fun elapsedRealtimeToSystemTime(elapsedTime: Long): Long {
    return System.currentTimeMillis() - SystemClock.elapsedRealtime() + elapsedTime
}

/**
 * On TIRAMISU and later, the int flags are widened to a Long and wrapped in PackageInfoFlags;
 * older levels use the deprecated int overload.
 */
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION") getPackageInfo(packageName, flags)
    }


/**
 * API 33 and later use the typed getParcelableExtra overload; below that the unchecked deprecated
 * form returns the extra as T.
 */
inline fun <reified T: Parcelable> Intent.getParcelable(key: String): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(key, T::class.java)
    else {
        @Suppress("DEPRECATION")
        getParcelableExtra(key)
    }


/**
 * The path is rebuilt on every access from the public parent directory and the app directory name;
 * nothing is created on disk.
 */
val weltalinDir: File get() {
    @Suppress("DEPRECATION")
    return File("${Environment.getExternalStoragePublicDirectory(
        weltalinExternalAppParentDirectory).absolutePath}/$weltalinExternalAppDirectoryName"
    )
}

/**
 * Joins deviceId, the first six characters of sessionId and the time formatted in the device zone
 * with hyphens, e.g. "d1-abcdef-<yyyy-MM-dd_HH-mm>". A sessionId shorter than six characters makes
 * slice throw.
 */
fun localStorageFilename(deviceId: String, sessionId: String, time: Long): String {
    return listOf(
        deviceId,
        sessionId.slice(0..5),
        DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm").withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(time))
        ).joinToString("-")
}

/**
 * The current row count becomes the end bound, e.g. total 1200 with start -300 writes from 900 up
 * to 1200.
 */
internal suspend fun logsToFile(db: SensorDatabase, file: File, start: Long) {
    val total = db.logsDao().getCount()

    // A negative start counts back from the end of the log table
    val realStart = if (start < 0) start + total else start

    logsToFile(db, file, realStart, total)
}

/**
 * Opening the PrintWriter creates or truncates the file. Pages are requested in steps of 500 until
 * currStart reaches end or a page comes back empty, e.g. start 0 and end 1200 request 0, 500 and
 * 1000 and then stop. Each page is written with println, so every page, even an empty one, adds a
 * line break.
 */
private suspend fun logsToFile(db: SensorDatabase, file: File, start: Long, end: Long) = withContext(Dispatchers.IO) {
    val writer = PrintWriter(file)
    val limit = 500
    var currStart = start

    do {
        val currLogs = db.logsDao().getSome(currStart, limit)
        writer.println(logsToString(currLogs))

        currStart += limit
    } while (currStart < end && currLogs.isNotEmpty())

    writer.close()
}

internal fun logsToString(logs: List<LogMessage>): String {
    // Each row becomes "timestamp: message" with the timestamp read as epoch milliseconds, and
    // rows are separated by newlines.
    return synchronized(timestampFormat) { logs.joinToString("\n") { "${timestampFormat.format(Date(it.timestamp))}: ${it.message}" } }
}

/**
 * Caches one result per distinct argument in a map with no eviction. getOrPut treats a stored null
 * as missing, so init runs again for arguments whose result was null.
 */
fun <T, R> memorize(init: (T) -> R): (T) -> R {
    val map = mutableMapOf<T, R>()

    return {
        map.getOrPut(it) { init(it) }
    }
}

/**
 * The two arguments are keyed as a Pair, so they must be usable as map keys through equals and
 * hashCode.
 */
fun <T, A1, A2> memorize(init: (A1, A2) -> T): (A1, A2) -> T {
    val map = mutableMapOf<Pair<A1, A2>, T>()

    return { a1: A1, a2: A2 ->
        map.getOrPut(Pair(a1, a2)) { init(a1, a2) }
    }
}

/**
 * Same caching as the two-argument form, keyed by a Triple of the three arguments.
 */
fun <T, A1, A2, A3> memorize(init: (A1, A2, A3) -> T): (A1, A2, A3) -> T {
    val map = mutableMapOf<Triple<A1, A2, A3>, T>()

    return { a1: A1, a2: A2, a3: A3 ->
        map.getOrPut(Triple(a1, a2, a3)) { init(a1, a2, a3) }
    }
}

/**
 * Runs on an IO coroutine and reports NothingToUpload, or UploadStarted followed by UploadSuccess
 * or UploadFailed, always on the main dispatcher.
 */
fun sendLogs(ctx: Context, label: String? = null, onResult: (LogUploadStatus) -> Unit) {
    val db = WeltalinSdk.getDb(ctx)
    CoroutineScope(Dispatchers.IO).launch {
        val count = db.logsDao().getCount()

        if (count == 0L) {
            withContext(Dispatchers.Main) { onResult(LogUploadStatus.NothingToUpload) }
            return@launch
        }

        withContext(Dispatchers.Main) { onResult(LogUploadStatus.UploadStarted) }

        // The label, when given, replaces the Android ID in the name, and the timestamp keeps
        // names distinct across calls.
        val postfix = "v${Utils.getAppVersion(ctx)}-prod_id-${label ?: Utils.getAndroidId(ctx)}_${SimpleDateFormat("yyyMMdd-HHmmss", Locale.US).format(Date())}"

        val logsDir = File(ctx.cacheDir, "logs")
        logsDir.mkdirs()

        val logsFilename = "$postfix.txt"
        val logsFile = File(logsDir, logsFilename)

        // The table is counted, written out and cleared in one transaction, so a log inserted
        // meanwhile waits and stays for the next upload. Until the upload succeeds the cache file
        // holds the only copy of the logs written to it.
        db.withTransaction {
            logsToFile(db, logsFile, 0)
            db.logsDao().deleteAll()
        }
        try {
            // Every file in the logs directory is uploaded, including ones left by earlier failed
            // calls. Each file is deleted right after its put, so if one upload throws, the files
            // already sent are gone and the rest stay for the next call.
            logsDir.listFiles()?.forEach {
                // A new S3 client is opened and closed for each file.
                S3.getClient("us-east-1", logsCredentials).use { s3 ->
                    s3.putObject(PutObjectRequest {
                        bucket = "example-android-sdk-logs"
                        key = it.name
                        body = it.asByteStream()
                    })

                    it.delete()
                }

            }
            withContext(Dispatchers.Main) { onResult(LogUploadStatus.UploadSuccess) }
        } catch (e: Exception) {
            e.printStackTrace()
            log("sendLogs failed: $e")
            withContext(Dispatchers.Main) { onResult(LogUploadStatus.UploadFailed) }
        }
    }
}

/**
 * Only values are URL-encoded, keys are inserted as they are, e.g. mapOf("a" to "x y") gives
 * "a=x+y".
 */
fun Map<String, String>.toUrlParams(): String {
    return entries.joinToString("&") { (k,v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8.name())}"}
}

/**
 * The key combines the app version, Android ID and current milliseconds, and the body is the
 * report serialized to JSON; the client is closed after the single put.
 */
suspend fun uploadAcraCrashReport(context: Context, errorContent: CrashReportData) {
    S3.getClient("us-east-1", logsCredentials).use { s3 ->
        s3.putObject(PutObjectRequest {
            bucket = "example-android-sdk-logs"
            key = "crash-v${Utils.getAppVersion(context)}-${Utils.getAndroidId(context)}-${System.currentTimeMillis()}.txt"
            body = ByteStream.fromString(errorContent.toJSON())
        })
    }
}
