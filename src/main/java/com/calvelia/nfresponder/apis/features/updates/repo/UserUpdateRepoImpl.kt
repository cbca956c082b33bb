/*
 * Tracks one pending user status action and moves user updates between a remote source, a local
 * updates store and registered listeners. runCycle restores the pending action from preferences,
 * posts whether one is pending to submitStatus and adds refreshCallback to the injected
 * FullPolicyStore's sync listeners, whose refresh clears it. setPendingUserStatus writes
 * pendingAction, the stored int and submitStatus together. enqueueUserUpdate records the update as
 * current, clears a matching pending action, runs the "UserUpdateSentEvent" runnables and hands
 * the update to the remote.
 */
package com.calvelia.nfresponder.apis.features.updates.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates.UserUpdate
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.callbacks.RunnableRegister
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.policy2.FullPolicyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.secure.storage.PrefsStore
import app.updates.UpdatesRepository

internal class UserUpdateRepoImpl(private val context: Context) :
    UserUpdateRepo, KoinComponent {

    companion object {}

    /**
     * addCallback and removeCallback edit this register's "UserUpdateSentEvent" entries, and
     * enqueueUserUpdate runs them.
     */
    private val runnableRegistrar =
         CallbackRegistry.getInstance()
             .getOrCreate("UserUpdateRegistrar",RunnableRegister::class.java) as RunnableRegister

    /**
     * Koin resolves the store only when registrar is first read.
     */
    private val serviceLazy: Lazy<FullPolicyStore> = inject()

    private val registrar: FullPolicyStore
        get() = serviceLazy.value
    private val updateStore = UpdatesRepository(context)

    private val remote = UserUpdateRepoRemote(context)

    private var pendingAction:  UserUpdate.StatusAction? = null
    private var currentUpdate: UserUpdate? = null

    /**
     * Kept in a field so the same Runnable instance is passed to every listener call.
     */
    private val refreshCallback = Runnable { refresh() }

    private val submitStatus = MutableLiveData<Boolean>()

    private fun refresh(){
        setPendingUserStatus(null)
    }

    override suspend fun saveUserUpdates(userUpdates: List<UserUpdate>?){
          // A null list saves nothing.
          userUpdates?.let {
              updateStore.saveUpdates(it)
          }
    }

    override suspend fun runCycle() {
        // With no stored value fromId gets -1, the marker setPendingUserStatus writes when nothing
        // is pending.
        pendingAction = UserUpdate.StatusAction.fromId(
        PrefsStore(context).getInt("pendingActionStatus",-1))

        // Posted: the setup sequence runs this cycle on a background thread.
        submitStatus.postValue(pendingAction != null)
         registrar.addOnSyncListener(refreshCallback)
     }

    override suspend fun shutdown(){
        PrefsStore(context).put("pendingActionStatus", -1)
        registrar.addOnErrorListener(refreshCallback)
    }

     override fun getStatusAction(): UserUpdate.StatusAction? {
         return pendingAction
     }

    override suspend fun getUserUpdates(): List<UserUpdate> {
        val updates = remote.getUserUpdates()
        // Saved before returning, so fetchUserUpdateById can read these from updateStore later.
        updateStore.saveUpdates(updates)
        return updates
     }

     override fun getCurrentUserUpdate(): UserUpdate? {
        return currentUpdate
     }

     override fun enqueueUserUpdate(userUpdate: UserUpdate): LiveData<Resource<Boolean>> {
         currentUpdate  = userUpdate
        // Sending the update for the pending action ends the pending state: with pending A and an
        // update whose action is A, the field is cleared, -1 is stored and submitStatus becomes
        // false.
        if(userUpdate.statusAction == pendingAction) {
            setPendingUserStatus(null)
        }
         runnableRegistrar.runAll("UserUpdateSentEvent")
        return remote.enqueueUserUpdate(userUpdate)
     }

    override suspend fun fetchUserUpdateById(id: Int): UserUpdate? {
       return updateStore.getUpdate(id)
    }

    override fun getSubmitPending(): MutableLiveData<Boolean> {
        return submitStatus
    }

    override fun addCallback(callbackObject: Runnable) {
       runnableRegistrar.register("UserUpdateSentEvent",callbackObject)
    }

    override fun removeCallback(callbackObject: Runnable){
       runnableRegistrar.unregister("UserUpdateSentEvent",callbackObject)
     }

     override fun setPendingUserStatus(actionStatus: UserUpdate.StatusAction?, submit: Boolean?) {
         // Example: (A, true) leaves nothing pending and sends A's update in the background; (A,
         // false or null) keeps A pending and stores A's statusId; (null, anything) clears
         // everything.
         pendingAction = if(submit==true) null else actionStatus
         // -1 marks that no action is pending
         PrefsStore(context).put("pendingActionStatus", if(submit==true) -1 else actionStatus?.statusId?:-1)
         // Submitting re-fetches remote updates off the caller's thread and sends the first one
         // whose status action equals actionStatus; if none matches, nothing is sent.
         if(actionStatus != null && submit==true){
              GlobalScope.launch(Dispatchers.IO) {
                  val update = remote.getUserUpdates().firstOrNull {
                      actionStatus == it.statusAction
                  }
                  if(update != null){
                     remote.enqueueUserUpdate(update)
                 }
             }
         }
         // Set with value rather than postValue, so this method must run on the main thread.
         submitStatus.value = !(submit==true) && actionStatus != null
     }
 }
