package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.net.model.ChatMessage
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import java.util.Locale

/**
 * One message of the chat list. The spacer comes first and the bubble second, so in the reversed
 * list the gap ends up below the bubble, between this sender's run and the newer one. Own messages
 * sit on the right; others on the left behind the sender's initials, which are drawn only where
 * showAvatar is set (the newest message of a run). The sender's name heads the oldest message of a
 * run (isLastInGroup).
 */
@Composable
fun ChatMessageItem(
    message: ChatMessage,
    showAvatar: Boolean,
    isLastInGroup: Boolean,
    labelState: MutableState<String>,
    topSpacerHeight: Dp,
) {
    Spacer(modifier = Modifier.height(topSpacerHeight))

    // The sender is our user when the user object or the externalUserId carries our id.
    val senderId = message.user?.mobileUserId ?: message.externalUserId?.toLongOrNull()
    val isOwnMessage = senderId != null && senderId == ConfigurationStore.instance.userId
    val senderName = message.user?.userDisplayName?.takeIf { it.isNotBlank() }
        ?: message.user?.userName?.takeIf { it.isNotBlank() }
        ?: "Undefined contact"
    // A voice payload type, or an audio url without a text, makes a voice message.
    val isAudio = message.payloadType?.contains("voice", ignoreCase = true) == true ||
        message.payloadType?.contains("audio", ignoreCase = true) == true ||
        (message.payload?.audioUrl != null && message.payload.text.isNullOrBlank())

    val bubbleColor = if (isOwnMessage) Color(0xFF00658E) else Color(0xFFE8EEF3)
    val textColor = if (isOwnMessage) Color.White else Color(0xFF191C1E)
    val timeColor = if (isOwnMessage) 0xFFD6E6F2 else 0xFF71787E

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isOwnMessage) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        if (!isOwnMessage) {
            if (showAvatar) {
                Avatar(senderName)
            } else {
                Spacer(modifier = Modifier.width(AVATAR_SIZE))
            }
            Spacer(modifier = Modifier.width(8.dp))
        }
        Layout(
            content = {
                MessageBody(
                    isOwnMessage = isOwnMessage,
                    showSender = isLastInGroup,
                    senderName = senderName,
                    message = message,
                    timeColor = timeColor
                ).renderMessageContent()
                MessageBodyContent(
                    isAudio = isAudio,
                    message = message,
                    labelState = labelState,
                    textColor = textColor,
                    errorColor = if (isOwnMessage) Color(0xFFFFDAD6) else Color(0xFFBA1A1A)
                ).renderContent()
            },
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(bubbleColor, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            measurePolicy = TwoItemColumnPolicy
        )
    }
}

/** The label between the messages of two days. */
@Composable
fun dateSeparatorItem(label: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            modifier = Modifier
                .background(Color(0xFFEEF1F4), RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = Color(0xFF41484D),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun Avatar(name: String) {
    // Initials of the first two words, e.g. "ada lovelace" gives "AL".
    val words = name.split(' ').filter { it.isNotEmpty() }
    val initials = words.take(2).joinToString("") { it.first().toString() }
        .uppercase(Locale.ROOT)
        .ifEmpty { "?" }
    Box(
        modifier = Modifier
            .size(AVATAR_SIZE)
            .background(Color(0xFFCDE5F5), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = initials,
            color = Color(0xFF001E2E),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

private val AVATAR_SIZE = 32.dp
