/*
 * Wraps incident details with an SOS flag under the keys IncidentDetailsData and IsSos. Here empty
 * pairs the details placeholder with isSos set to false.
 */
package app.incident

import com.google.gson.annotations.SerializedName

data class IncidentDetailsSection(
    @SerializedName("IncidentDetailsData") val incidentDetailsData: IncidentDetailsData,
    @SerializedName("IsSos") val isSos: Boolean = false
) {
    companion object {
        private val EMPTY: IncidentDetailsSection = IncidentDetailsSection(
            incidentDetailsData = IncidentDetailsData.empty,
            isSos = false
        )
        val empty get() = EMPTY
    }
}
