/*
 * Declares the contract for user status updates: reading the current update and its status action,
 * queuing an update for sending, tracking a pending-submit flag, registering callbacks, and
 * loading or saving the full list.
 */
package com.calvelia.nfresponder.apis.features.updates.repo

import androidx.lifecycle.LiveData
import app.work.SuspendableWorker
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates.UserUpdate
import com.calvelia.nfresponder.apis.utils.resource.Resource

interface UserUpdateRepo : SuspendableWorker {

    fun getStatusAction(): UserUpdate.StatusAction?

    fun getCurrentUserUpdate(): UserUpdate?

    fun enqueueUserUpdate(record: UserUpdate): LiveData<Resource<Boolean>>

    suspend fun fetchUserUpdateById(id: Int): UserUpdate?

    fun getSubmitPending(): LiveData<Boolean>
    /**
     * When submit is omitted it is false, so the action is recorded without asking for a submit.
     */
    fun setPendingUserStatus(actionStatus: UserUpdate.StatusAction?, submit: Boolean? = false)

    fun addCallback(callbackObject: Runnable)
    fun removeCallback(callbackObject: Runnable)

    suspend fun getUserUpdates(): List<UserUpdate>

    suspend fun saveUserUpdates(userUpdates: List<UserUpdate>?)
}
