/*
 * Exposes update data to the UI as LiveData streams built on the IO dispatcher, each emitting a
 * loading placeholder first and then a success or error Resource. Data comes from an injected
 * update repository and a form record source, while a progress flag and message are set separately
 * on the main thread.
 */
package com.calvelia.nfresponder.apis.features.updates.presentation

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import app.records.FieldRecordSource
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates.UserUpdate
import com.calvelia.nfresponder.apis.features.updates.repo.UserUpdateRepo
import com.calvelia.nfresponder.apis.utils.resource.Resource
import kotlinx.coroutines.Dispatchers
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class UserUpdateViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver,
    KoinComponent {
    private val userUpdateRepository: UserUpdateRepo by inject()
    private val dynamicFormSource: FieldRecordSource by inject()
    private val loading = MutableLiveData(false)
    private val progressMessage = MutableLiveData<String>()
    val refreshSignal = MutableLiveData<Boolean>()
    fun getUserUpdate(
        id: Int
    ): LiveData<Resource<UserUpdate>> {
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.loading(UserUpdate.getEmpty()))
            try {
                userUpdateRepository.fetchUserUpdateById(id)
                val data = userUpdateRepository.fetchUserUpdateById(id)
                if (data != null) {
                    emit(Resource.success(data))
                } else {
                    // A null result becomes an error with the message "empty" and an empty
                    // placeholder update.
                    emit(Resource.error("empty", UserUpdate.getEmpty()))
                }
            } catch (e: Exception) {
                // If the exception message is null, nothing follows the loading emission, so
                // observers stay in the loading state.
                e.message?.let { emit(Resource.error(it, UserUpdate.getEmpty())) }
            }
        }
    }

    fun getUserUpdates(context: Context, loadFromCache:List<UserUpdate>?): LiveData<Resource<List<UserUpdate>>> {
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource(Resource.Status.LOADING, emptyList(), null))
            try {
                // Any non-null cache list, even an empty one, is emitted as it is, and the
                // repository is not queried.
                val updates = loadFromCache?:userUpdateRepository.getUserUpdates()
                emit(Resource.success(updates))
            } catch (e: Exception) {
                e.message?.let { emit(Resource.error(it, emptyList())) }
            }
        }
    }

    fun hasDynamicForm(userUpdate: UserUpdate): LiveData<Resource<Boolean>> {
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource(Resource.Status.LOADING, false, null))
            try {
                // True when at least one record exists for this update's form template.
                emit(Resource.success(dynamicFormSource.loadRecords(userUpdate.templateId).isNotEmpty()))
            } catch (e: Exception) {
                e.message?.let { emit(Resource.error(it, false)) }
            }
        }

    }

    fun getLoading(): LiveData<Boolean> = loading

    fun triggerRefresh() {
        // postValue can be called from any thread, and the value here is only ever true, so each
        // trigger reaches observers as true.
        refreshSignal.postValue(true)
    }

    fun observeDynamicForm(userUpdate: UserUpdate): LiveData<Resource<Boolean>> {
        // Returns the repository's LiveData directly, without the loading and error wrapping used
        // by the other getters.
        return userUpdateRepository.enqueueUserUpdate(userUpdate)
    }

    fun showProgress(progressMessage: String) {
        // setValue must run on the main thread, so showProgress and hideProgress must be called
        // from it.
        loading.value = true
        this.progressMessage.value = progressMessage
    }

    fun hideProgress() {
        // The last progress message is kept and not cleared.
        loading.value = false
    }

}
