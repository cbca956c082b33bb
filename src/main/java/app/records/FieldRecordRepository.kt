/*
 * Passes field record loads, inserts, updates and clears straight to the injected FieldRecordDao,
 * which Koin resolves on first use. The worker cycle and shutdown do nothing, so records persist
 * until clearRecords is called.
 */
package app.records

import android.content.Context
import app.lansavex.FieldRecordRepository as FieldRecordDao
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FieldRecordRepository(private val context: Context): FieldRecordSource, KoinComponent {
    private val repository: FieldRecordDao by inject()

    override suspend fun loadRecords(templateId: Int): List<FieldRecordDeprecated> =
        repository.loadRecords(templateId)

    suspend fun insertRecords(records: List<FieldRecordDeprecated>): LongArray =
        repository.insertRecords(records)

    /**
     * Calls the update method and returns the count it gives back.
     */
    suspend fun replaceRecords(records: List<FieldRecordDeprecated>): Int =
        repository.updateRecords(records)

    override suspend fun clearRecords() {
        repository.clear()
    }

    override suspend fun runCycle() {}

    override suspend fun shutdown() {}
}
