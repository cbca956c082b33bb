package app.dynamic.template

import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord

/**
 * Source of field records stored per template.
 *
 */
interface FieldRecordSource {
    /**
     * Clears the data on the model.
     *
     */
    fun clear()

    /**
     * Inserts the given field records and returns their row ids.
     *
     */
    suspend fun insertFields(lansaVex: List<FieldRecord>): LongArray

    /**
     * Returns the field records belonging to the given template.
     *
     */
    suspend fun getFieldsForTemplate(templateId: Int): List<FieldRecord>
}
