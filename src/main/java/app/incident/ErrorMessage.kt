/*
 * Holds an upsert-incident error code, along with the created time, kind description and icon URL
 * of a duplicated incident.
 */
package app.incident

import com.google.gson.annotations.SerializedName

data class ErrorMessage(
    @SerializedName("UpsertIncidentErrorCode") val upsertIncidentErrorCode: Int,
    @SerializedName("DuplicatedIncidentCreatedTime") val duplicatedIncidentCreatedTime: String,
    @SerializedName("DuplicatedIncidentKindDesc") val duplicatedIncidentKindDesc: String,
    @SerializedName("IncidentKindIconUrl") val incidentKindIconUrl: String
) {
    companion object {
        /**
         * empty always returns this one shared instance, with code -1 and all three strings blank.
         */
        private val EMPTY = ErrorMessage(-1, "", "", "")
        val empty : ErrorMessage
            get() = EMPTY
    }
}
