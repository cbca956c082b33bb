package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.material.AndroidMenu_androidKt
import androidx.compose.runtime.Composable
import g1.d_2
import y1.k0_2

/**
 * Each item closes the menu before running its callback. The four Boolean flags only choose what
 * each item's content shows.
 */
class ChannelMenuItems(
    private val onPinClick: () -> Unit,
    private val onMuteClick: () -> Unit,
    private val onNotificationClick: () -> Unit,
    private val onDetailsClick: () -> Unit,
    private val menuExpanded: k0_2<Boolean>,
    private val isPinned: Boolean,
    private val isMuted: Boolean,
    private val notificationsEnabled: Boolean,
    private val detailsEnabled: Boolean
) {

    @Composable
    fun buildMenuItems(menu: d_2) {
        AndroidMenu_androidKt.b(
            onClick = { closeMenuAndRun(onPinClick, menuExpanded) },
            content = { PinMenuItem(isPinned) }
        )

        AndroidMenu_androidKt.b(
            onClick = { closeMenuAndRun(onMuteClick, menuExpanded) },
            content = { MuteMenuItem(isMuted) }
        )

        AndroidMenu_androidKt.b(
            onClick = { closeMenuAndRun(onNotificationClick, menuExpanded) },
            content = { NotificationMenuItem(notificationsEnabled) }
        )

        AndroidMenu_androidKt.b(
            onClick = { closeMenuAndRun(onDetailsClick, menuExpanded) },
            content = { DetailsMenuItem(detailsEnabled) }
        )
    }

    // Closes the menu before running the item's action
    private fun closeMenuAndRun(
        onClick: () -> Unit,
        menuExpanded: k0_2<Boolean>
    ) {
        // Clearing the flag first keeps the menu closed even if the action throws. An action that
        // reopens the menu still wins, because it runs afterwards.
        setStateFlagValue(menuExpanded, false)
        onClick()
    }
}
