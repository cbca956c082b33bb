/*
 * A suspendable worker that can also load field records for a template and object.
 */
package dynamicfields

import app.work.SuspendableWorker
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord

interface FieldRecordSource : SuspendableWorker {
    suspend fun fetchFieldRecords(templateId: Int, objectId: Long, objectType: Int): List<FieldRecord>
}
