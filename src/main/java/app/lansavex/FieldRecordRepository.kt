/*
 * Declares storage for FieldRecordDeprecated records: load by template id, suspending batch insert
 * and update, and a non-suspending clear.
 */
package app.lansavex

import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

interface  FieldRecordRepository {
    suspend fun loadRecords(templateId: Int): List<FieldRecordDeprecated>
    fun clear()
    suspend fun insertRecords(records: List<FieldRecordDeprecated>):  LongArray
    suspend fun updateRecords(records: List<FieldRecordDeprecated>): Int
}
