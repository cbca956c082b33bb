/*
 * Draws a notification menu row: a 24 dp icon, a 12 dp spacer and a text label, placed into the
 * caller's row.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.calvelia.nfresponder.apis.R
import theme.AssetDetailsAction

@Composable
fun RowScope.NotificationMenuItem(enabled: Boolean) {
    // One flag picks both the bell drawable and the label, so they always switch together; enabled
    // gives the brownish outline bell with "Enable notifications".
    val iconRes = if (enabled) R.drawable.ic_brownish_bell_outline_24dp else R.drawable.ic_notifications_bell
    // Tinted with the shared menu icon color; no content description, since the label carries the
    // meaning.
    Icon(
        painter = painterResource(id = iconRes),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = AssetDetailsAction.menuIconColor()
    )
    Spacer(modifier = Modifier.width(12.dp))
    Text(if (enabled) "Enable notifications" else "Disable notifications")
}
