package crash.context

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import wg.f0_2.e_2.d_2.a_2.c_2

object ProcessInfoProvider {

    /**
     * Defaults build a non-default process with pid and importance both 0.
     */
    @JvmOverloads
    fun buildProcessDetails(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false
    ): c_2 = c_2.a()
        .e(processName)
        .d(pid)
        .c(importance)
        .b(isDefaultProcess)
        .a()

    fun listAppProcesses(context: Context): List<c_2> {
        val applicationUid = context.applicationInfo.uid
        val applicationProcess = context.applicationInfo.processName
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

        // A missing service or a null list yields an empty result, and processes of other uids are
        // dropped.
        return activityManager?.runningAppProcesses.orEmpty()
            .filterNotNull()
            .filter { it.uid == applicationUid }
            .map { process ->
                c_2.a()
                    .e(process.processName)
                    .d(process.pid)
                    .c(process.importance)
                    .b(process.processName == applicationProcess)
                    .a()
            }
    }

    /**
     * Falls back to a built entry with importance 0 when no listed process matches currentPid.
     */
    fun getCurrentProcessDetails(context: Context): c_2 {
        val currentPid = Process.myPid()
        return listAppProcesses(context)
            .firstOrNull { it.c() == currentPid }
            ?: buildProcessDetails(currentProcessName(), currentPid)
    }

    private fun currentProcessName(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Process.myProcessName()
        } else {
            // A null name becomes an empty string.
            Application.getProcessName() ?: ""
        }
}
