/*
 * Serves field records from a DAO that Koin injects, and fetching returns every field of the
 * template whatever the objectId and objectType. Both worker lifecycle hooks do nothing.
 */
package dynamicfields

import android.content.Context
import app.dynamic.template.FieldRecordSource as FieldRecordDao
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FieldRecordRepository(private val context: Context) : FieldRecordSource, KoinComponent {

    /**
     * Koin resolves this lazily, on first access.
     */
    private val store: FieldRecordDao by inject()

    override suspend fun fetchFieldRecords(templateId: Int, objectId: Long, objectType: Int): List<FieldRecord> {
        return store.getFieldsForTemplate(templateId)
    }

    override suspend fun runCycle() { }

    override suspend fun shutdown() { }

    suspend fun insertFieldRecords(records: List<FieldRecord>): LongArray {
        return store.insertFields(records)
    }
}
