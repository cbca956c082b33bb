/*
 * Exposes the store's unread notification count as a Flow. fetchNotifications calls the store's
 * getUnreadCount in a coroutine tied to viewModelScope, so the call is cancelled when the model is
 * cleared.
 */
package com.calvelia.nfresponder.apis.ui.screens.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import notification.push.PushNotificationStore

class MainViewModel(private val repo: PushNotificationStore) : ViewModel() {

    val notificationCount: Flow<Int> = repo.observeUnreadCount()

    fun fetchNotifications() {
        viewModelScope.launch {
            repo.getUnreadCount()
        }
    }
}
