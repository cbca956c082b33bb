package com.pelberen.sdk.models.userProfile

import com.google.gson.annotations.SerializedName

class OrganizationsTaskSettings {
    @SerializedName("resolutions")
    var resolutions: ArrayList<Resolution>? = null
        private set
    @SerializedName("incident_statuses")
    var taskStatuses: ArrayList<Statuses>? = null
        private set


    // The status with the highest order is treated as the "done" status
    fun getDoneStatus(): Statuses? {
        if (taskStatuses.isNullOrEmpty())
            return null
        // Null orders sort first; among equal highest orders the later list entry wins.
        return taskStatuses!!.sortedBy { it.order }.lastOrNull()
    }
}
