/*
 * Gson maps the IncidentId and Status JSON fields onto this SOS incident response.
 */
package app.sos

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.sos.model.Status

data class SosIncidentResponse(
    @SerializedName("IncidentId")
    val sosIncidentID: Long,
    @SerializedName("Status")
    val status: Status,
)
