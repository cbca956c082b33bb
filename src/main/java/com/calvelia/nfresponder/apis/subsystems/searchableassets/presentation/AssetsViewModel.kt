/*
 * Exposes asset lookups, dynamic-field fetches and a single-field save to the UI as LiveData,
 * building a fresh stream on each call. Each stream runs on the IO dispatcher inside
 * viewModelScope, so it starts once observed and stops when the ViewModel is cleared. Form keys
 * and asset details come from AssetRepo, field records come from the injected FieldRecordSource,
 * and saves go back through AssetRepo. Failures become a null value or an error Resource rather
 * than a thrown exception.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import asset.AssetFromData
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.model.FormKeys
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.repo.AssetRepo
import com.calvelia.nfresponder.apis.utils.resource.Resource
import dynamicfields.FieldRecordSource
import kotlinx.coroutines.Dispatchers
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AssetsViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver,
    KoinComponent {

    /**
     * Resolved lazily through Koin on first access, so only getFromFields needs this binding.
     */
    private val assetService by inject<FieldRecordSource>()

    fun formKeysById(item: AssetLookupItem?): LiveData<FormKeys?> {
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            try {
                // A null item ends the builder with a single null emission, so observers still
                // receive a value.
                val assetFormKeyId  = item ?: return@liveData emit(null)
                val apiResult = AssetRepo.getFormKeysById(assetFormKeyId)
                emit(apiResult)
            } catch (error: Throwable) {
                // To observers, a failure looks the same as a missing item, and an exception with
                // no message emits nothing at all.
                error.message?.let {
                    emit(null)
                }
            }
        }
    }


    fun getAssetDetailsByAssetId(item: AssetLookupItem?): LiveData<AssetLookupDetailsItem?> {
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            try {
                val assetFormKeyId  = item ?: return@liveData emit(null)
                val apiResult = AssetRepo.getAssetDetailsByAssetId(assetFormKeyId)
                emit(apiResult)
            } catch (error: Throwable) {
                error.message?.let {
                    emit(null)
                }
            }
        }
    }

    fun getFromFields(formKeys: FormKeys)
    : LiveData<Resource<List<FieldRecord>>> {
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            try {
                val lansaVex = assetService.fetchFieldRecords(
                    formKeys.templateId, formKeys.objectId, formKeys.objectType
                )

                emit(Resource.success(lansaVex))
            } catch (error: Exception) {
                error.printStackTrace()
                error.message?.let {
                    emit(Resource.error(it, listOf()))
                }
            }
        }
    }


    fun set(formKeys: FormKeys?,
                         fieldRecord: FieldRecord)
            : LiveData<Resource<Boolean>> {

        // Missing form keys return a LiveData that already holds an error, and no coroutine is
        // started.
        formKeys?.let {
            // This is built at call time, so ConfigurationStore ids are read when set is called,
            // not when the result is observed.
            val assetFormData = AssetFromData(
                organizationId = ConfigurationStore.instance.orgId,
                userId = ConfigurationStore.instance.userDetails.userId,
                objectId = formKeys.objectId,
                templateId = formKeys.templateId,
                0,
                1,
                dynamicFields = listOf(fieldRecord.fieldValue)
            )
            return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
                try {
                    AssetRepo.saveFormData(assetFormData)
                    emit(Resource.success(true))

                } catch (
                    error: Throwable
                ) {
                    // Any failure emits false with the raw message, which may be null.
                    emit(Resource.error(error.message, false))
                }
            }
        } ?: return MutableLiveData<Resource<Boolean>>(Resource.error("FormKeys are missing", false))
    }
    companion object
}
