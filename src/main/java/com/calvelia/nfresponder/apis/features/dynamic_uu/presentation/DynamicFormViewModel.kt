/*
 * Gives the form screen its field records. loadFields and saveFields each return a new LiveData
 * that runs the repository call on the IO dispatcher and emits loading, then success or error. A
 * save request is posted only after enable has set the enabled flag.
 */
package com.calvelia.nfresponder.apis.features.dynamic_uu.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.viewModelScope
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated
import com.calvelia.nfresponder.apis.features.dynamic_uu.repo.FieldRecordDeprecatedRepoImpl
import com.calvelia.nfresponder.apis.utils.resource.Resource
import kotlinx.coroutines.Dispatchers
import org.koin.core.component.KoinComponent

class DynamicFormViewModel(application: Application) : AndroidViewModel(application), DefaultLifecycleObserver,
    KoinComponent {
    private val repo = FieldRecordDeprecatedRepoImpl(application)
    private val enabled = MutableLiveData<Boolean>(false)
    private val formTitle = MutableLiveData<String>()
    private val saveRequest = MutableLiveData<Boolean>(false)

    /**
     * The block runs only once the LiveData is observed. It emits an empty list first, so
     * observers see no fields until the repository answers.
     */
    fun loadFields(templateId: Int): LiveData<Resource<List<FieldRecordDeprecated>>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.loading(emptyList()))
            try {
                val fields = repo.loadRecords(templateId)
                emit(Resource.success(fields))
            } catch (e: Exception) {
                // An error is reported even when its message is null
                emit(Resource.error(e.message, emptyList<FieldRecordDeprecated>()))
            }
        }

    fun setFormTitle(formTitle: String) {
        this.formTitle.value = formTitle
    }

    fun getSaveRequest() = saveRequest
    fun getEnabled(): LiveData<Boolean> = enabled

    /**
     * While enabled is false, the call does nothing; this covers the time before enable and after
     * disable. postValue lets it run from any thread.
     */
    fun requestSave() {
        if (enabled.value == true) {
            saveRequest.postValue(true)
        }
    }

    /**
     * Loading carries false, so false alone does not mean failure: read the Resource state too.
     */
    fun saveFields(lansaVex: List<FieldRecordDeprecated>): LiveData<Resource<Boolean>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.loading(false))
            try {
                repo.saveFields(lansaVex)
                emit(Resource.success(true))
            } catch (e: Exception) {
                // As in loadFields, a failure is emitted here even when its message is null.
                emit(Resource.error(e.message, false))
            }
        }

    /**
     * These use setValue, so unlike requestSave they must be called on the main thread.
     */
    fun disable() {
        enabled.value = false
    }
    fun enable() {
        enabled.value = true
    }


}
