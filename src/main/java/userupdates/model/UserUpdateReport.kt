/*
 * Gson model of a user status update holding ids, optional text, location and dynamic field
 * values; optional fields start null, and a default Gson instance leaves nulls out of the JSON.
 */
package userupdates.model

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

/**
 * userId and statusId are private vals, so Kotlin code outside the class cannot read them back.
 */
data class UserUpdateReport(
    @SerializedName("UserId") private val userId: Long,
    @SerializedName("StatusId") private val statusId: Int,
    @SerializedName("UserText") var userText: String? = null,
    @SerializedName("LocationAge") var locationAge: Long? = null,
    @SerializedName("Lat") var lat: Double? = null,
    @SerializedName("Lng") var lng: Double? = null,
    @SerializedName("Accuracy") var accuracy: Int? = null,
    @SerializedName("DynamicFieldsSection") var dynamicFieldsSection: DynamicFieldsSection? = null
) {

    data class DynamicFieldsSection(
        @SerializedName("DynamicFields") private val dynamicFields: List<FieldRecordDeprecated.FieldValue>
    )
}
