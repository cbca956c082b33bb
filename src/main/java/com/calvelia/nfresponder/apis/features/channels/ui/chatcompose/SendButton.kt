/*
 * Shows a send icon that can be clicked only when the text has a non-whitespace character and no
 * send is in progress. While loading, a small white spinner takes the icon's place.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton

class SendButton(
    private val onSend: () -> Unit,
    private val text: String,
    private val isLoading: Boolean
) {

    @Composable
    fun renderSendButton() {
        IconButton(
            onClick = onSend,
            enabled = text.isNotBlank() && !isLoading
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Send,
                    contentDescription = "Send",
                    tint = Color(
                        if (text.isNotBlank()) 0xFF00658E else 0xFF41484D
                    )
                )
            }
        }
    }
}
