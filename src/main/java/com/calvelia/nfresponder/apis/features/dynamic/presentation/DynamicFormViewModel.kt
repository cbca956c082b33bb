/*
 * Holds form screen state in LiveData and gets a FieldRecordSource from Koin; hideLoading only
 * clears the loading flag.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.DefaultLifecycleObserver

import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord

import dynamicfields.FieldRecordSource

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DynamicFormViewModel(application: Application) :
	AndroidViewModel(application), DefaultLifecycleObserver, KoinComponent {

	/**
	 * Koin resolves this lazily on first access.
	 */
	private val scope: FieldRecordSource by inject()

	val lansaVex = MutableLiveData<FieldRecord>()
	private val loading = MutableLiveData(false)
	private val errorMessage = MutableLiveData<String>()
	private val saveEnabled = MutableLiveData(false)

	/**
	 * Assigns value directly, so call it on the main thread.
	 */
	fun hideLoading() {
		loading.value = false
	}
}
