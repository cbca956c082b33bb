package dynamicform

import android.text.TextUtils
import app.form.fields.DynamicFieldAdapter
import com.google.gson.Gson
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord

/**
 * The aim of this class is to build the dependency tree between different fields in the view.
 * Only when the value of an independent field was changed, dependent fields should be noticed (at least for now)
 *
 * @property adapter Adapter assigned to RecyclerView to get fields rendered.
 * after visibility update, recyclerView should be notified of changes
 *
 * @constructor Create new instance of class FieldVisibilityManager
 */
class FieldVisibilityManager(
        private val fieldRecords: ArrayList<FieldRecord>,
        private val isReporter: Boolean
) {
    companion object {
        /**
         * Shared by every instance and emptied in init, so creating another manager clears labels
         * set by an earlier one.
         */
        val labels = mutableMapOf<Int, String>()
    }

    /**
     * Must be assigned before onFieldChanged changes any visibility, or accessing it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: DynamicFieldAdapter
    var visibleRecords: ArrayList<FieldRecord> = arrayListOf()
        private set

    private val rulesByField = hashMapOf<Int, ConditionEvaluator>()
    /**
     * Keyed by the id of a referenced field, holding the fields whose rules read it.
     */
    private val dependentsByField = hashMapOf<Int, ArrayList<FieldRecord>>()

    /**
     * Dependencies go first because refreshVisibility reads the evaluators they register.
     */
    init {
        labels.clear()
        // Setup relationship between fields (build the whole tree first)
        buildDependencies()

        // Compute Visibility of fields
        refreshVisibility()
    }

    /**
     * Apply condition rules to showcase fields a user can interact with
     * Note: a field can be visible but not for Reporter, in that case the value of showInReporter in our list
     * keeps fields visible but does not render them
     */
    private fun refreshVisibility() {
        // Fields without an evaluator keep whatever isHidden they already had.
        fieldRecords.forEach { field ->
            rulesByField[field.id]?.let { condition ->
                field.isHidden = !condition.matches()
            }
        }

        visibleRecords = ArrayList(fieldRecords.filter { field -> !field.isHidden })

        // Only an explicit false hides a field from a reporter; a null showInReporter keeps it.
        if (isReporter) {
            val records = visibleRecords.filter { field ->
                field.showInReporter != false
            }
            visibleRecords.clear()
            visibleRecords.addAll(records)
        }
    }

    private fun buildDependencies() {
        fieldRecords.forEach { field ->
            field.conditions?.let { _ ->
                val fieldId = field.id
                val ruleEvaluator = ConditionEvaluator(field, fieldRecords)

                // Find the records referenced by the conditions
                val dependentRecords = ruleEvaluator.findConditionRecords(fieldRecords)

                // A field that references the same record twice is listed twice; the contains
                // checks in onFieldChanged stop a second insert or removal.
                dependentRecords.forEach { condition ->
                    if (!dependentsByField.containsKey(condition.id)) {
                        dependentsByField[condition.id] = arrayListOf()
                    }

                    dependentsByField[condition.id]?.add(field)
                }
                rulesByField[fieldId] = ruleEvaluator
            }
        }

        logDependencies()
    }

    private fun logDependencies() {
        // The message is only built, it is not written anywhere
        dependentsByField.entries.forEach { dependency ->
            var logMessage = "${dependency.key} --> "

            dependency.value.forEach {
                logMessage += "${it.title}, "
            }
        }
    }

    /**
     * Computes visibility of dependent fields
     * @param influencingFieldRecord Field record that influenced the visibility of a group of fields
     */
    fun onFieldChanged(influencingFieldRecord: FieldRecord) {
        // Only direct dependents are re-evaluated; a change does not cascade to their own
        // dependents.
        dependentsByField[influencingFieldRecord.id]?.forEach { field ->
            val ruleEntry = rulesByField.entries.find {
                it.key == field.id
            } ?: return@forEach

            val ruleEvaluator = ruleEntry.value
            field.isHidden = !ruleEvaluator.matches()

            // if already visible and trigger turns it off
            if (visibleRecords.contains(field) && field.isHidden) {
                // The index is read before removal so the adapter gets the old position.
                val index = visibleRecords.indexOf(field)
                visibleRecords.removeAt(index)
                adapter.notifyItemRemoved(index)
            }
            // if not visible and trigger turns it on
            else if (!visibleRecords.contains(field) && !field.isHidden && !(isReporter && field.showInReporter == false)) {
                val order = ruleEvaluator.record.order
                // Inserts before the first visible record with a larger order, e.g. orders [1, 3,
                // 7] plus 5 gives index 2 and [1, 3, 5, 7]; with no larger order it appends.
                val before = visibleRecords.find { it.order > order }

                val index = before?.let { visibleRecords.indexOf(before) } ?: visibleRecords.size
                visibleRecords.add(if (index >= 0) index else 0, field)
                adapter.notifyItemInserted(if (index >= 0) index else 0)
            }
        }
    }

    /**
     * Handle condition rule lifecycle
     *
     * @property record Current Field Record which has a rule that should be evaluated
     * @property records All field records of the form
     * @constructor Initializes the condition rule evaluator
     */
    private class ConditionEvaluator(val record: FieldRecord, private val records: ArrayList<FieldRecord>) {

        // Create Gson instance only if it's required
        private val gson: Gson by lazy { Gson() }

        /**
         * Left unset if parsing fails, after which matches and findConditionRecords throw.
         */
        private lateinit var rule: FieldRule

        init {
            try {
                rule = gson.fromJson(record.conditions, FieldRule::class.java)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        /**
         * Check if rule conditions are matched with the current field value
         *
         * @return true when the combined conditions hold
         */
        fun matches(isInit: Boolean? = false): Boolean {
            // Conditions fold left to right with no precedence, each joined to the running result
            // by its own operator: A (And) then B (Or) gives (true && A) || B. With no conditions
            // the field stays visible.
            var result = true

            // Iterate through rule conditions
            rule.conditions?.forEach { condition ->
                // find the select record by ID in current list
                val record = records.find { it.id == condition.getId(it, condition) }
                // A condition whose record is not found leaves the result unchanged.
                record?.let {
                    val isConditionMet = when (condition.operand) {
                        "eq" -> {
                            condition.type == "text" && isTextEqual(record.fieldValue.value, condition.value)
                        }
                        "match" -> {
                            // Unlike eq this is plain string equality, so "5" does not match
                            // "5.0".
                            condition.type == "text" && (record.fieldValue.value?.let { it == condition.value } ?: false)
                        }
                        "set" -> when (condition.type) {
                            "checkbox" -> {
                                record.value.equals("true", true)
                            }
                            "radio" -> {
                                record.selectedValues?.let {
                                    // With no selection, both set and notset are false.
                                    condition.getSubId(record, condition).toString() == it
                                } ?: false
                            }
                            else -> {
                                false
                            }
                        }
                        "gt" -> {
                            condition.type == "text" && isTextGreater(record.fieldValue.value, condition.value)
                        }
                        "lt" -> {
                            // Arguments are swapped, so this tests condition value > field value;
                            // st does the same.
                            condition.type == "text" && isTextGreater(condition.value, record.fieldValue.value)
                        }
                        "notset" -> when (condition.type) {
                            "checkbox" -> {
                                !record.fieldValue.value.equals("true", true)
                            }
                            "radio" -> {
                                record.selectedValues?.let {
                                    condition.getSubId(record, condition).toString() != it
                                } ?: false
                            }
                            else -> {
                                false
                            }
                        }
                        "st" -> {
                            condition.type == "text" && isTextGreater(condition.value, record.fieldValue.value)
                        }
                        "empty" -> {
                            // True for both null and "".
                            condition.type == "text" && TextUtils.isEmpty(record.fieldValue.value)
                        }
                        "notempty" -> {
                            condition.type == "text" && !TextUtils.isEmpty(record.fieldValue.value)
                        }
                        else -> false
                    }

                    result = if (condition.operator.equals("Or", true)) {
                        result || isConditionMet
                    } else {
                        result && isConditionMet
                    }
                }
            }
            return result
        }

        /**
         * Get the field records referenced by this field's conditions
         *
         * @param fieldRecords List of records to search in
         * @return Field records whose value changes affect this field's visibility
         */
        fun findConditionRecords(fieldRecords: ArrayList<FieldRecord>): ArrayList<FieldRecord> {
            val result = arrayListOf<FieldRecord>()

            // Iterate through rule conditions
            rule.conditions?.forEach { condition ->
                // find the select record by ID in current list
                val record = fieldRecords.find { it.id == condition.getId(it, condition) }
                record?.let {
                    result.add(it)
                }
            }

            return result
        }

        // -------------------- Extensions -----------------------//

        private fun Double?.isEqualTo(another: Double?): Boolean? {
            return if (this == null || another == null) {
                null
            } else {
                this == another
            }
        }

        private fun isTextEqual(text: String?, another: String?): Boolean {
            // Numeric equality when both sides parse ("1" equals "1.0"), otherwise case-sensitive
            // string equality.
            return if (text == null || another == null) {
                false
            } else {
                toDoubleOrNull(text).isEqualTo(toDoubleOrNull(another))
                        ?: text.equals(another)
            }
        }

        private fun Double?.isGreaterThan(another: Double?): Boolean? {
            return if (this == null || another == null) {
                null
            } else {
                this > another
            }
        }

        private fun isTextGreater(text: String?, another: String?): Boolean {
            return if (text == null || another == null) {
                false
            } else {
                // Numeric when both parse ("10" > "9"), otherwise lexicographic, so "10" > "x" is
                // false.
                toDoubleOrNull(text).isGreaterThan(toDoubleOrNull(another)) ?: (text > another)
            }
        }

        override fun toString(): String {
            var result = "Field '${record.title}' conditions:\n"
            rule.conditions?.forEach {
                result += "\t$it\n"
            }

            return result
        }
    }
}
