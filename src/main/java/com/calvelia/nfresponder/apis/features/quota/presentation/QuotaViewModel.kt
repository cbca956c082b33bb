package com.calvelia.nfresponder.apis.features.quota.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.calvelia.nfresponder.apis.features.quota.repo.QuotaRepo
import com.calvelia.nfresponder.apis.features.quota.repo.QuotaRepo.QuotaType
import kotlinx.coroutines.Dispatchers
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.quota.model.QuotaItem

class QuotaViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    /**
     * List of all the user quotas.
     */
    val quotaItems = MutableLiveData<List<QuotaItem>>()

    private val quotaRepository by inject<QuotaRepo>()


    /**
     * Get specific quota by type
     * @param quotaType Quota to be fetched
     *
     * @return LiveData useful for observing changes
     */
    fun getQuotaItem(quotaType: QuotaType) = liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
        val quotaItems = quotaRepository.fetchQuotaItems()
        // Emits null both when fetching failed and when no item matches the type.
        val quotaItem = quotaItems?.firstOrNull { it.quotaTypeValue == quotaType.value }

        // To return back the value to main thread
        emit(quotaItem)
    }

    /**
     * Update the list of the quotas AND update the LiveData
     *
     * @param quotaItems List of [QuotaItem]
     */
    fun updateQuotaItems(quotaItems: List<QuotaItem>) {
        quotaRepository.saveQuota(quotaItems)
        // Assigning value must happen on the main thread.
        this.quotaItems.value = quotaItems
    }

    /**
     * Get whether Send point bar should be displayed or not
     * @param quotaItem consumed item
     * @param forceShow Whether before checking for conditions force show the progress bar
     * @return true in case quota needs to be displayed
     *         false otherwise
     */
    fun shouldShowQuota(quotaItem: QuotaItem?, forceShow: Boolean = false): Boolean {
        // Order matters: shouldShowWarning is only reached when usage is at least the threshold,
        // and its first call records the warning flag and returns false. So the first qualifying
        // item shows the bar, and later calls show it only when forceShow is true.
        return if (quotaItem?.isUsageAtLeast() == true && !quotaRepository.shouldShowWarning(forceShow)) {
            true
        } else {
            false
        }
    }

}
