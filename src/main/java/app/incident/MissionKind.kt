/*
 * Maps a JSON mission kind object onto fifteen constructor properties through Gson's
 * SerializedName keys, including an optional list of MissionKindTemplate entries. equals and
 * hashCode cover every constructor property, and the template list is compared element by element
 * through MissionKindTemplate.equals. toString gives a short summary built from displayName,
 * hasForm and the first template.
 */
package app.incident

import com.google.gson.annotations.SerializedName

class MissionKind(
    @SerializedName("ID")
    var id: Long,
    @SerializedName("Name")
    var name: String,
    @SerializedName("HasRules")
    var hasRules: Boolean,
    @SerializedName("IconCodeId")
    var iconCodeId: Int,
    @SerializedName("IconUrl")
    var iconUrl: String,
    @SerializedName("DisplayName")
    var displayName: String,
    @SerializedName("MissionKindTags")
    var missionKindTags: String,
    @SerializedName("ArrivalTime")
    var arrivalTime: Int,
    @SerializedName("CompletionTime")
    var completionTime: Int,
    @SerializedName("HasForm")
    var hasForm: Boolean,
    @SerializedName("IsSos")
    var isSos: Boolean,
    @SerializedName("ActiveSOSWhenSLADone")
    var activeSosWhenSlaDone: Boolean,
    @SerializedName("kindTemplates")
    var kindTemplates: List<MissionKindTemplate>?,
    @SerializedName("SLADispatchTime")
    var slaDispatchTime: String,
    @SerializedName("Priority")
    var priority: Int
) {
    /**
     * Declared in the body rather than the constructor, so equals, hashCode and toString ignore
     * it. Flipping it leaves two otherwise equal kinds equal and keeps the hash stable.
     */
    var expanded = false

    companion object {
        const val CAPACITY = 8
        /**
         * Built with id -1, arrival and completion times -1 and no template list. It is private,
         * so only this class can reach it.
         */
        private val EMPTY = MissionKind(-1, "", false, 0, "", "", "", -1, -1, false, false, false, null , "", 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MissionKind) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (hasRules != other.hasRules) return false
        if (iconCodeId != other.iconCodeId) return false
        if (iconUrl != other.iconUrl) return false
        if (displayName != other.displayName) return false
        if (missionKindTags != other.missionKindTags) return false
        if (arrivalTime != other.arrivalTime) return false
        if (completionTime != other.completionTime) return false
        if (hasForm != other.hasForm) return false
        if (isSos != other.isSos) return false
        if (activeSosWhenSlaDone != other.activeSosWhenSlaDone) return false
        if (kindTemplates != other.kindTemplates) return false
        if (slaDispatchTime != other.slaDispatchTime) return false
        if (priority != other.priority) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + hasRules.hashCode()
        result = 31 * result + iconCodeId.hashCode()
        result = 31 * result + iconUrl.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + missionKindTags.hashCode()
        result = 31 * result + arrivalTime.hashCode()
        result = 31 * result + completionTime.hashCode()
        result = 31 * result + hasForm.hashCode()
        result = 31 * result + isSos.hashCode()
        result = 31 * result + activeSosWhenSlaDone.hashCode()
        // A null list adds 0, while an empty list adds 1, which is the List hash of no elements.
        // So null and empty hash differently, and equals also treats them as unequal.
        result = 31 * result + (kindTemplates?.hashCode() ?: 0)
        result = 31 * result + slaDispatchTime.hashCode()
        result = 31 * result + priority.hashCode()
        return result
    }

    /**
     * The third part is the first template's bracketed text when the list is non-null and
     * non-empty. A null list counts as size 0 and leaves that part blank, so the result then ends
     * with a comma and a space.
     */
    override fun toString(): String = "$displayName, hasForm=$hasForm, ${ if ((kindTemplates?.size ?: 0) > 0) kindTemplates?.get(0) else "" }"
}
