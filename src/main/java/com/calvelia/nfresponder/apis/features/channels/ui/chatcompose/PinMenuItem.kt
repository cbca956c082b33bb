/*
 * Draws a pin menu row: a 24 dp icon, a 12 dp gap and a label, placed in the caller's row.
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
fun RowScope.PinMenuItem(pinned: Boolean) {
    // The pinned flag selects icon and text together: pinned shows the unpin icon with "Unpin",
    // otherwise the pin icon with "Pin".
    val iconRes = if (pinned) R.drawable.ic_unpin_filled_gray else R.drawable.ic_pin_filled_gray
    // Tinted with the shared menu icon color, matching the mute and notification items.
    Icon(
        painter = painterResource(id = iconRes),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = AssetDetailsAction.menuIconColor()
    )
    Spacer(modifier = Modifier.width(12.dp))
    Text(if (pinned) "Unpin" else "Pin")
}
