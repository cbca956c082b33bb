/*
 * Builds Crashlytics ProcessDetails records for the app's processes. listAppProcesses asks
 * ActivityManager for running processes, keeps those sharing the app's uid, and marks as default
 * the one named like the application's process. getCurrentProcessDetails picks the entry whose pid
 * matches this process, or else builds one from the platform-reported process name.
 */
package crash.context

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport.Session.Event.Application.ProcessDetails

object ProcessInfoProvider {

    @JvmOverloads
    fun buildProcessDetails(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false
    ): ProcessDetails = ProcessDetails.builder()
        .setProcessName(processName)
        .setPid(pid)
        .setImportance(importance)
        .setDefaultProcess(isDefaultProcess)
        .build()

    fun listAppProcesses(context: Context): List<ProcessDetails> {
        val applicationUid = context.applicationInfo.uid
        val applicationProcess = context.applicationInfo.processName
        // The safe cast gives null if the service is not an ActivityManager, which makes the
        // result an empty list.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

        // Null entries are dropped before the uid filter, so other apps' processes never appear.
        return activityManager?.runningAppProcesses.orEmpty()
            .filterNotNull()
            .filter { it.uid == applicationUid }
            .map { process ->
                ProcessDetails.builder()
                    .setProcessName(process.processName)
                    .setPid(process.pid)
                    .setImportance(process.importance)
                    .setDefaultProcess(process.processName == applicationProcess)
                    .build()
            }
    }

    fun getCurrentProcessDetails(context: Context): ProcessDetails {
        val currentPid = Process.myPid()
        // If this pid is not listed, for example when the list is empty, the fallback has
        // importance 0 and is not default.
        return listAppProcesses(context)
            .firstOrNull { it.pid == currentPid }
            ?: buildProcessDetails(currentProcessName(), currentPid)
    }

    private fun currentProcessName(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Process.myProcessName()
        } else {
            // On versions before Tiramisu, a null name becomes an empty string.
            Application.getProcessName() ?: ""
        }
}
