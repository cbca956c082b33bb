/*
 * Draws a mute menu row: a 24 dp icon, a 12 dp gap and a label, all placed in the caller's row.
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
fun RowScope.MuteMenuItem(muted: Boolean) {
    // The muted flag picks the icon and the text together: muted shows the speaking icon with
    // "Unmute", otherwise the speaker-off icon with "Mute".
    val iconRes = if (muted) R.drawable.ic_speaker_speaking_grey_24dp else R.drawable.ic_speaker_off_grey_24dp
    // Tinted with the shared menu icon color also used by the pin and notification items.
    Icon(
        painter = painterResource(id = iconRes),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = AssetDetailsAction.menuIconColor()
    )
    Spacer(modifier = Modifier.width(12.dp))
    Text(if (muted) "Unmute" else "Mute")
}
