/*
 * Holds one asset record as Gson reads it from JSON keys such as ObjectId and DynamicFields, with
 * value equality over all seven fields. Only objectId and dynamicFields can be read outside the
 * class. The other ids are used only by equals, hashCode and toString.
 */
package asset

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord

internal class AssetFromData(
    @SerializedName("OrganizationId")
    private val organizationId: Long,

    @SerializedName("UserID")
    private val userId: Long,

    @SerializedName("ObjectId")
    val objectId: Long,

    @SerializedName("TemplateId")
    private val templateId: Int,

    @SerializedName("FormId")
    private val formId: Int,

    @SerializedName("ObjectType")
    private val objectType: Int,

    @SerializedName("DynamicFields")
    val dynamicFields: List<FieldRecord.FieldValue>
) {
    /**
     * Two records are equal only when all seven fields match. dynamicFields uses List equality, so
     * both lists must hold equal elements in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetFromData) return false
        if (organizationId != other.organizationId) return false
        if (userId != other.userId) return false
        if (objectId != other.objectId) return false
        if (templateId != other.templateId) return false
        if (formId != other.formId) return false
        if (objectType != other.objectType) return false
        if (dynamicFields != other.dynamicFields) return false
        return true
    }

    /**
     * Combines the same seven fields as equals, multiplying by 31 at each step, so equal records
     * always give equal hashes. Int arithmetic wraps silently on overflow.
     */
    override fun hashCode(): Int {
        var result = organizationId.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + objectId.hashCode()
        result = 31 * result + templateId.hashCode()
        result = 31 * result + formId.hashCode()
        result = 31 * result + objectType.hashCode()
        result = 31 * result + dynamicFields.hashCode()
        return result
    }

    override fun toString(): String {
        return "AssetFromData(organizationId=$organizationId, userID=$userId, " +
                "objectId=$objectId, templateId=$templateId, formId=$formId, " +
                "objectType=$objectType, dynamicFields=$dynamicFields)"
    }
}
