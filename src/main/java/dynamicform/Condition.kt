/*
 * Maps one Gson-deserialized condition and parses its Field text, a pipe-separated pair, into a
 * main id (first segment) and a sub id (last segment). Each parse runs on first use and its result
 * is cached per instance. A segment that is not an integer yields 0 and stores a one-off debug
 * message in FieldVisibilityManager.labels, keyed by the owning record's id.
 */
package dynamicform

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord

class Condition(
    @SerializedName("Level") private val level: Int,
    @SerializedName("Operator") val operator: String,
    @SerializedName("Field") private val ids: String,
    @SerializedName("FieldType") val type: String,
    @SerializedName("Operand") val operand: String,
    @SerializedName("Value") val value: String
) {
    /**
     * Zero also means "not parsed yet", so a condition whose id parses to 0, or fails to parse, is
     * parsed again on every call.
     */
    private var cachedId: Int = 0
    private var cachedSubId: Int = 0

    /**
     * Example: Field "12|3" gives 12, "7" gives 7, and "abc|3" throws on toInt, returns 0 and
     * logs. The condition argument only supplies its raw Field text to the message.
     */
    fun getId(fieldRecord: FieldRecord, condition: Condition): Int {
        if (cachedId == 0) {
            cachedId = try {
                val ids = ids.split("|")
                ids.firstOrNull()?.trim()?.toInt() ?: 0
            } catch (ex: Throwable) {
                // Only the first failure per record id is stored; later failures for the same id
                // leave the entry as it is.
                if (!FieldVisibilityManager.labels.contains(fieldRecord.id)) {
                    val arrayAttributeDebugMessage = "Error: DynamicFormRulesHelper.getId()" +
                            ": parsed condition id format is not a number in field record id: ${fieldRecord.title}" +
                            "(${fieldRecord.type})[${fieldRecord.id}] conditions = ${fieldRecord.conditions}" +
                            ", parsed ids = '$ids'. The specific condition field value: ${condition.ids}" +
                            ", conditions = ${fieldRecord.conditions}" +
                            ", parsed ids = '$ids'"
                    FieldVisibilityManager.labels[fieldRecord.id] = arrayAttributeDebugMessage
                }
                0
            }
        }
        return cachedId
    }

    /**
     * Takes the last segment, so "12|3" gives 3, and a Field with no pipe, such as "7", gives the
     * same value as getId.
     */
    fun getSubId(fieldRecord: FieldRecord, condition: Condition): Int {
        if (cachedSubId == 0) {
            cachedSubId = try {
                val ids = ids.split("|")
                ids.lastOrNull()?.trim()?.toInt() ?: 0
            } catch (ex: Throwable) {
                // Keyed by id * 2 rather than id, unlike getId's entries; the two keys coincide
                // only for id 0.
                if (!FieldVisibilityManager.labels.contains(fieldRecord.id * 2)) {
                    val arrayAttributeDebugMessage = "Error: DynamicFormRulesHelper.getSubId()" +
                            ": parsed condition id format is not a number in field record id: ${fieldRecord.title}" +
                            "(${fieldRecord.type})[${fieldRecord.id}] conditions = ${fieldRecord.conditions}" +
                            ", parsed ids = '$ids'. The specific condition field value: ${condition.ids}" +
                            ", conditions = ${fieldRecord.conditions}" +
                            ", parsed ids = '$ids'"
                    FieldVisibilityManager.labels[fieldRecord.id * 2] = arrayAttributeDebugMessage
                }
                0
            }
        }
        return cachedSubId
    }

    /**
     * Prints every constructor value except level, each condition starting on a new indented line
     * so a list of conditions reads one per line.
     */
    override fun toString() = buildString {
        append("\n\tCondition (")
        append("ids=")
        append(ids)
        append(", type=")
        append(type)
        append(", value=")
        append(value)
        append(", operand=")
        append(operand)
        append(", operator=")
        append(operator)
        append(')')
    }
}
