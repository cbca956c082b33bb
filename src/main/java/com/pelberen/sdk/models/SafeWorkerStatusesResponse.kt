/*
 * Wraps a JSON statuses array that outside code can read but not set.
 */
package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

class SafeWorkerStatusesResponse {
    @SerializedName("statuses")
    var statuses: List<SafeWorkerStatus>? = null
        private set
}
