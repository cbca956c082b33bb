/*
 * Reads a template's records from the local store and, if it has none, fetches them from the
 * server and inserts them locally. Saving and clearing touch only the local store.
 */
package com.calvelia.nfresponder.apis.features.dynamic_uu.repo

import android.content.Context
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated
import app.records.FieldRecordRepository
import app.records.FieldRecordSource

class FieldRecordDeprecatedRepoImpl(context: Context): FieldRecordSource {

    private val localSource= FieldRecordRepository(context)
    private val remote = FieldRecordDeprecatedRemoteRepo(context)

    // Falls back to the remote source and stores its records locally when nothing is cached
    override suspend fun loadRecords(templateId: Int): List<FieldRecordDeprecated> {
        // Ids such as 0 or negatives return nothing without querying either source.
        if (templateId < 1) return emptyList();
        val localRecords = localSource.loadRecords(templateId)
        // Null and empty local results both go to the server. If the remote call fails, the error
        // reaches the caller before anything is inserted.
        return if(!localRecords.isNullOrEmpty()) {
            localRecords
        } else {
            remote.loadRecords(templateId).apply {
                localSource.insertRecords(this)
            }
        }
    }

    suspend fun saveFields(records: List<FieldRecordDeprecated>) =
        localSource.replaceRecords(records)

    override suspend fun clearRecords() =
        localSource.clearRecords()

    override suspend fun runCycle() {}

    override suspend fun shutdown() {}

}
