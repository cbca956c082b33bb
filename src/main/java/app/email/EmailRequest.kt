/*
 * Carries one email request and turns it into a form-encoded parameter string.
 */
package app.email

import java.net.URLEncoder

internal data class EmailRequest(
        private val userId: Long,
        private val address: String,
        private val subject: String,
        private val body: String,
        private val addAssetAction: Boolean? = false,
        private val addAssetId: Int? = 0,
        private val incidentId: Int? = 0
) {
    /** Renders the request as form-encoded parameters. */
    override fun toString(): String {
        // Only address, subject and body are URL-encoded as UTF-8; a null flag or id is written as
        // the text null.
        return "UserId=$userId&EmailAddress=${URLEncoder.encode(address, "UTF-8")}&Subject=${URLEncoder.encode(subject, "UTF-8")}&EmailBody=${URLEncoder.encode(body, "UTF-8")}&AddAssetAction=$addAssetAction&AssetId=$addAssetId&IncidentId=$incidentId"
    }
}
