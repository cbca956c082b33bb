/*
 * Worker contract for loading field records by template id and clearing them.
 */
package app.records

import app.work.SuspendableWorker
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

interface FieldRecordSource : SuspendableWorker {
    suspend fun loadRecords(templateId: Int): List<FieldRecordDeprecated>
    suspend fun clearRecords()
}
