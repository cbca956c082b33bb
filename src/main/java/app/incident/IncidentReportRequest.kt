/*
 * Describes the body of an incident report request: an optional incident id, an organisation id,
 * the details, contact, asset and dynamic-field sections, and three optional flags.
 */
package app.incident

import com.google.gson.annotations.SerializedName

/**
 * incidentID defaults to null, and Gson leaves null values out by default when serializing, so an
 * unset id sends no IncidentID key. checkForDuplication defaults to true, while both dispatch
 * flags default to false.
 */
data class IncidentReportRequest(
    @SerializedName("IncidentID") val incidentID: Long? = null ,
    @SerializedName("OrgID") val orgId: Long,
    @SerializedName("IncidentDetailsSection") val incidentDetailsSection: IncidentDetailsSection,
    @SerializedName("ContactPersonsSection") val contactPersonsSection: ContactPersonsSection,
    @SerializedName("AttachToAutomaticDispatch") val attachToAutomaticDispatch: Boolean? = false,
    @SerializedName("DispatchCallers") val dispatchCallers: Boolean? = false,
    @SerializedName("CheckForDuplication") val checkForDuplication: Boolean? = true,
    @SerializedName("AssetsSection") val assetsSection: AssetsSection?,
    @SerializedName("DynamicFieldsSection") val dynamicFieldsSection: DynamicFieldsSection?,
) {
    companion object {
        private val EMPTY: IncidentReportRequest = IncidentReportRequest(
            incidentID = null,
            orgId = -1,
            incidentDetailsSection = IncidentDetailsSection.empty,
            contactPersonsSection = ContactPersonsSection.empty,
            attachToAutomaticDispatch = false,
            dispatchCallers = false,
            checkForDuplication = true,
            assetsSection = AssetsSection.empty,
            dynamicFieldsSection = DynamicFieldsSection.empty
        )
    }
}
