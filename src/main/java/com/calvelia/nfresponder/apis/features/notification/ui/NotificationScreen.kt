package com.calvelia.nfresponder.apis.features.notification.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.notification.state.NotificationIntent
import app.notification.state.NotificationUiEvent
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper
import kotlinx.coroutines.flow.collectLatest
import org.koin.androidx.compose.koinViewModel

/**
 * The list of the user's notifications. Opening one that belongs to an incident shows that
 * incident.
 */
@Composable
fun NotificationScreen() {
    val viewModel = koinViewModel<NotificationViewModel>()
    val viewModelState by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        viewModel.actionSubmitter(NotificationIntent.LoadNotifications)
    }

    LaunchedEffect(Unit) {
        viewModel.eventFlow.collectLatest { event ->
            when (event) {
                is NotificationUiEvent.NotificationItemClicked -> {
                    val notification = event.notification
                    val incidentId = notification.incidentId
                    if (incidentId != null && incidentId > 0) {
                        IntentHelper.startResponderScreen(
                            context = context,
                            orgId = notification.organizationId,
                            userId = notification.mobileUserId,
                            missionId = incidentId,
                            fromNotification = false
                        )
                    }
                }
            }
        }
    }

    NotificationsContent(state = viewModelState, action = { viewModel.actionSubmitter(it) })
}

/**
 * The activity behind a context, looking through wrappers; null when there is none.
 */
fun findActivity(context: Context?): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
