/*
 * Holds user types, organization task settings and safe worker statuses in one process-wide
 * object. Each stays null until some code assigns it.
 */
package app.device

import com.pelberen.sdk.models.SafeWorkerStatus
import com.pelberen.sdk.models.userProfile.OrganizationsTaskSettings
import com.pelberen.sdk.models.userProfile.UserType

object SessionDataStore {
    var userTypes: List<UserType>? = null
    var taskSettings: OrganizationsTaskSettings? = null
    var safeWorkerStatuses: List<SafeWorkerStatus>? = null
}
