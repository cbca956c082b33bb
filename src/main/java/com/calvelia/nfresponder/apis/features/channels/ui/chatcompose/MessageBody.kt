/*
 * Renders the header row of a chat message, with an optional sender name on the left and the
 * message time on the right. SpaceBetween pushes the two apart. The name appears only for other
 * users' messages when showSender is true, so the user's own messages show just the time.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import app.net.model.ChatMessage
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text

/**
 * timeColor is a packed ARGB value passed straight to Color(Long), so callers must include the
 * alpha byte; without it the time text draws fully transparent.
 */
class MessageBody(
    private val isOwnMessage: Boolean,
    private val showSender: Boolean,
    private val senderName: String,
    private val message: ChatMessage,
    private val timeColor: Long
) {

    @Composable
    fun renderMessageContent() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sender name (for other users)
            if (!isOwnMessage && showSender) {
                Text(
                    text = senderName,
                    modifier = Modifier.weight(1.0F),
                    color = Color(0xFF41484D),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // This gap keeps a truncated name from running into the time.
                Spacer(modifier = Modifier.width(8.dp))
            }

            // Time
            Text(
                text = formatTimeHourMinute(message.time),
                color = Color(timeColor),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.5.sp,
                lineHeight = 16.sp
            )
        }
    }
}
