/*
 * Builds four dropdown menu entries for a channel (pin, mute, notifications and details), each
 * showing one state flag passed in by the caller. Every click goes through one helper that first
 * collapses the shared expanded flag and then runs that entry's callback. The flag is a
 * MutableState owned by the caller, so writing it here recomposes whatever shows the menu.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.material.DropdownMenuItem

class ChannelMenuItems(
    private val onPinClick: () -> Unit,
    private val onMuteClick: () -> Unit,
    private val onNotificationClick: () -> Unit,
    private val onDetailsClick: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
    private val isPinned: Boolean,
    private val isMuted: Boolean,
    private val notificationsEnabled: Boolean,
    private val detailsEnabled: Boolean
) {

    @Composable
    fun buildMenuItems(menu: ColumnScope) {
        // Entries are emitted into the menu's column in this order, which sets their top-to-bottom
        // order on screen.
        DropdownMenuItem(
            onClick = { closeMenuAndRun(onPinClick, menuExpanded) },
            content = { PinMenuItem(isPinned) }
        )

        DropdownMenuItem(
            onClick = { closeMenuAndRun(onMuteClick, menuExpanded) },
            content = { MuteMenuItem(isMuted) }
        )

        DropdownMenuItem(
            onClick = { closeMenuAndRun(onNotificationClick, menuExpanded) },
            content = { NotificationMenuItem(notificationsEnabled) }
        )

        DropdownMenuItem(
            onClick = { closeMenuAndRun(onDetailsClick, menuExpanded) },
            content = { DetailsMenuItem(detailsEnabled) }
        )
    }

    // Closes the menu before running the item's action
    private fun closeMenuAndRun(
        onClick: () -> Unit,
        menuExpanded: MutableState<Boolean>
    ) {
        // Because the flag is cleared first, the menu is already closed even if the callback
        // throws.
        menuExpanded.value = false
        onClick()
    }
}
