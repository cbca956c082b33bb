/*
 * Handles a mission status change by silencing and clearing alerts. Then, only while
 * IncommunicadoManager reports the device incommunicado, it records the new status in the shared
 * SystemState and submits a user-details refresh to JobManager.
 */
package app.location4

import android.content.Context
import com.calvelia.nfresponder.apis.model.alert_model.AlertModel
import com.calvelia.nfresponder.apis.model.configuration.fetchers.UserDetailsFetcher
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.utils.threading.JobManager

// refreshes global systemstate and userdetails
class StatusUpdater(private val context: Context) {

    fun onStatusChanged(missionId: Long, statusId: Int) {
        // Alerts are cleared on every call, whatever the incommunicado check returns.
        AlertModel.instance.silenceAndClear()
        val systemState = SystemState.getOrCreateInstance()
        if (IncommunicadoManager.isIncommunicado(context)) {
            systemState.updateMissionStatus(missionId, statusId)
            JobManager.submit { refreshUserDetails2() }
        }
    }

    private fun refreshUserDetails2() {
        UserDetailsFetcher().refreshUserDetails(context)
    }
}
