/*
 * Draws a menu row's details entry: an icon, a 12 dp gap and a label that reads "Edit" while
 * editing and "Details" otherwise.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.calvelia.nfresponder.apis.R

@Composable
fun RowScope.DetailsMenuItem(editing: Boolean) {
    // Fixed color here, unlike the shared menu icon color of the mute, pin and notification items;
    // the text beside it names the entry, so no content description.
    Icon(
        painter = painterResource(id = R.drawable.ic_channel_small),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = Color(0xFF41484D)
    )
    Spacer(modifier = Modifier.width(12.dp))
    Text(if (editing) "Edit" else "Details")
}
