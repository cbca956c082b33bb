/*
 * Maps a JSON link between a mission kind and a template, using Gson's SerializedName keys for its
 * ids, names, two required flags and a departments list. equals and hashCode cover all eight
 * properties, so MissionKind can compare its template lists element by element.
 */
package app.incident

import com.google.gson.annotations.SerializedName

class MissionKindTemplate(
    @SerializedName("MissionKindId")
    var missionKindId: Long,
    @SerializedName("TemplateId")
    var templateId: Int,
    @SerializedName("MissionKindTemplateId")
    var missionKindTemplateId: Long,
    @SerializedName("TemplateName")
    var templateName: String,
    @SerializedName("TemplateDisplayName")
    var templateDisplayName: String,
    @SerializedName("IsServerRequired")
    var isServerRequired: Boolean,
    @SerializedName("IsMobileRequired")
    var isMobileRequired: Boolean,
    @SerializedName("MissionKindTemplateDepartments")
    var missionKindTemplateDepartments: List<Any>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MissionKindTemplate) return false

        if (missionKindId != other.missionKindId) return false
        if (templateId != other.templateId) return false
        if (missionKindTemplateId != other.missionKindTemplateId) return false
        if (templateName != other.templateName) return false
        if (templateDisplayName != other.templateDisplayName) return false
        if (isServerRequired != other.isServerRequired) return false
        if (isMobileRequired != other.isMobileRequired) return false
        // The departments list is typed List<Any>, so this comparison relies on the equals of
        // whatever element objects Gson built for it, taken in list order.
        if (missionKindTemplateDepartments != other.missionKindTemplateDepartments) return false

        return true
    }

    override fun hashCode(): Int {
        var result = missionKindId.hashCode()
        result = 31 * result + templateId.hashCode()
        result = 31 * result + missionKindTemplateId.hashCode()
        result = 31 * result + templateName.hashCode()
        result = 31 * result + templateDisplayName.hashCode()
        result = 31 * result + isServerRequired.hashCode()
        result = 31 * result + isMobileRequired.hashCode()
        // List hashing depends on order, so the same departments in another order hash
        // differently.
        result = 31 * result + missionKindTemplateDepartments.hashCode()
        return result
    }

    /**
     * Omits the two required flags and the departments, so two unequal templates can print the
     * same text.
     */
    override fun toString(): String {
        return "[ MissionKindId=$missionKindId, TemplateId=$templateId, MissionKindTemplateId=$missionKindTemplateId, TemplateName=$templateName, TemplateDisplayName=$templateDisplayName]"
    }
}
