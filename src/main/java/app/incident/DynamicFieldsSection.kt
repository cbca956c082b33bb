/*
 * Groups a user's dynamic fields with an optional template id for Gson serialization.
 */
package app.incident

import com.google.gson.annotations.SerializedName

data class DynamicFieldsSection(
    @SerializedName("UserId") val userId: Long,
    @SerializedName("TemplateId") val templateId: Int? = null,
    @SerializedName("DynamicFields") val dynamicFields: List<DynamicField>,
) {
    companion object {
        /**
         * Both ids are -1 here, so the empty template id is -1 rather than the default null.
         */
        private val EMPTY = DynamicFieldsSection(-1, -1, listOf())
        val empty : DynamicFieldsSection
            get() = EMPTY
    }
}
