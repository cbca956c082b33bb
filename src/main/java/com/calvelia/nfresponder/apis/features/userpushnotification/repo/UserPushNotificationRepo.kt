/*
 * Schedules a one-off background job through WorkManager and defines the worker that runs it.
 * enqueueClearWork puts the ordinal of WorkerType.CLEAR under the "worker_type" key in the input
 * data, requires a connected network and enqueues PushNotificationWorker. The worker reads that
 * same key back in doWork. The sender and the worker must agree on both the key string and the
 * enum ordinals.
 */
package com.calvelia.nfresponder.apis.features.userpushnotification.repo

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.pushnotifications.PushNotificationApi
import app.work.SuspendableWorker

class UserPushNotificationRepo(private val context: Context, ) : SuspendableWorker {

    /**
     * Values travel as ordinals, so reordering these constants changes the integers that queued
     * jobs and doWork compare.
     */
    enum class WorkerType { CLEAR, UNKNOWN, }

    override suspend fun runCycle() {
    }


    override suspend fun shutdown() {
    }

    internal class PushNotificationWorker(private val context: Context,
                                 private val userPushNotificationApi: PushNotificationApi,
                                 workerParams: WorkerParameters
    ) : CoroutineWorker(context, workerParams) {

        override suspend fun doWork(): Result {
            val workerType = WorkerType.UNKNOWN
            // If the key is absent, the default is UNKNOWN's ordinal, so a job without input data
            // takes the first branch.
            val workerTypeValue = inputData.getInt("worker_type", workerType.ordinal)
            return if (workerTypeValue == workerType.ordinal) {
                Result.failure()
            } else {
                Result.failure()
            }
        }
     }

    fun enqueueClearWork() {
        // Must match the key that doWork reads, or the worker falls back to UNKNOWN.
        val pushId = "worker_type"
        val inputData = Data.Builder().putInt(pushId, WorkerType.CLEAR.ordinal).build()
        val netConnected = NetworkType.CONNECTED
        // WorkManager holds the job until a connected network is available, then runs it.
        val constraint = Constraints.Builder().setRequiredNetworkType(netConnected).build()
        val workRequest = OneTimeWorkRequest.Builder(PushNotificationWorker::class.java).setInputData(inputData)
            .setConstraints(constraint).build()
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    companion object
}
