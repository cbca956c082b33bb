/*
 * Serves field records by always fetching them from the server, passing the list to the local
 * repository, and then copying each record's id and value into its fieldValue.
 */
package com.calvelia.nfresponder.apis.features.dynamic.repo

import android.content.Context
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import dynamicfields.FieldRecordRepository
import dynamicfields.FieldRecordSource

class FieldRecordRepoImpl(context: Context) : FieldRecordSource {
    private val localSource = FieldRecordRepository(context)
    private val remoteRepo = FieldRecordRemoteRepo(context)

    override suspend fun runCycle() {
    }

    override suspend fun shutdown() {
    }

    override suspend fun fetchFieldRecords(templateId: Int, objectId: Long, objectType: Int): List<FieldRecord> {
        // A templateId below 1, such as 0, returns an empty list without any network or local
        // call.
        if (templateId < 1) return emptyList()

        val remoteRecordsAsync = remoteRepo.fetchFieldRecords(templateId, objectId, objectType)
        // Insertion happens before the loop below, so fieldValue id and value are set only after
        // insertFieldRecords has been called.
        localSource.insertFieldRecords(remoteRecordsAsync)
        remoteRecordsAsync.forEach {
            it.fieldValue.id = it.id
            it.fieldValue.value = it.value
        }

        return remoteRecordsAsync
    }
}
