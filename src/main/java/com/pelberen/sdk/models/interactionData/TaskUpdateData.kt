package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

/**
 * Object containing information about a task update.
 */
class TaskUpdateData {
    /**
     * Importance level of the update.
     */
    @SerializedName("severity")
    var severity: Int? = null
        /**
         * The setters are private, so callers can only read these values. Gson sets the fields by
         * reflection and does not need the setters.
         */
        private set

    /**
     * Unique task identifier.
     */
    @SerializedName("task_id")
    var taskId: String? = null
        private set

    /**
     * Task title.
     */
    @SerializedName("title")
    var title: String? = null
        private set

    /**
     * Type of update.
     */
    @SerializedName("type")
    var type: String? = null
        private set
}
