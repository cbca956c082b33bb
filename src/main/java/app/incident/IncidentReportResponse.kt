/*
 * Models the server's reply to an incident report: identifiers, timing, kind and priority data,
 * dispatch parameters, location and quota items. Its companion holds a placeholder reached through
 * empty, filled with -1, empty strings and empty lists.
 */
package app.incident

import app.quota.model.QuotaItem
import com.google.gson.annotations.SerializedName

/**
 * Keys are case-sensitive, so incidentSearchTimeMin is matched in lowercase, unlike the rest.
 * Longitude here also differs from the Longtitude key in IncidentDetailsData. incidentCallers and
 * staticAssets are List<Any>, so Gson fills them with generic values such as LinkedTreeMap for
 * objects and Double for numbers.
 */
data class IncidentReportResponse(
    @SerializedName("IncidentID") val incidentId: Long,
    @SerializedName("UpdateTime") val updateTime: String,
    @SerializedName("ContactPersonsResponseSection") val contactPersonsResponseSection: ContactPersonsResponseSection,
    @SerializedName("incidentSearchTimeMin") val incidentSearchTimeMin: String,
    @SerializedName("IncidentKindIconUrl") val incidentKindIconUrl: String,
    @SerializedName("IncidentKindName") val incidentKindName: String,
    @SerializedName("IncidentCallers") val incidentCallers: List<Any>,
    @SerializedName("PriorityLevel") val priorityLevel: Int,
    @SerializedName("TemplateId") val templateId: Int,
    @SerializedName("DispatchRulesParameters") val dispatchRulesParameters: DispatchRulesParameters,
    @SerializedName("ErrorMessage") val errorMessage: ErrorMessage? = null,
    @SerializedName("MissionTemplatesCount") val missionTemplatesCount: Int,
    @SerializedName("StaticAssets") val staticAssets: List<Any>,
    @SerializedName("Latitude") val latitude: Double,
    @SerializedName("Longitude") val longitude: Double,
    @SerializedName("Street") val street: String,
    @SerializedName("HasAssetsLiveVideoUrl") val hasAssetsLiveVideoUrl: Boolean,
    @SerializedName("UserQuotaItems") val quotaItems: List<QuotaItem>?
) {

    companion object {

        /**
         * The placeholder sets errorMessage to ErrorMessage.empty and quotaItems to an empty list
         * rather than null.
         */
        private val EMPTY = IncidentReportResponse(
            incidentId = -1,
            updateTime = "",
            contactPersonsResponseSection = ContactPersonsResponseSection(emptyList()),
            incidentSearchTimeMin = "",
            incidentKindIconUrl = "",
            incidentKindName = "",
            incidentCallers = emptyList(),
            priorityLevel = -1,
            templateId = -1,
            dispatchRulesParameters = DispatchRulesParameters.empty,
            errorMessage = ErrorMessage.empty,
            missionTemplatesCount = -1,
            staticAssets = emptyList(),
            latitude = -1.0,
            longitude = -1.0,
            street = "",
            hasAssetsLiveVideoUrl = false,
            quotaItems = emptyList()
        )

        /**
         * Each read returns this single shared instance.
         */
        val empty: IncidentReportResponse
            get() = EMPTY
    }
}
