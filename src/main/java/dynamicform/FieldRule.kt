package dynamicform

import com.google.gson.annotations.SerializedName

/**
 * Rule deciding the visibility of a dynamic form field
 *
 * @property attrs list of available rules, only the first one provides the conditions
 * @constructor Create Field rule
 */

class FieldRule(
        @SerializedName("For")
        private val forField: String,

        @SerializedName("Type")
        private val type: String,

        @SerializedName("Attrs")
        private val attrs: List<FieldAttribute>
) {
    /**
     * Only the first Attrs entry is read; an empty list gives null, which leaves the field
     * visible.
     */
    val conditions
        get() = attrs.firstOrNull()?.conditions
}
