/*
 * Decides for one list index whether the message starts or ends a run from one sender, and whether
 * a date separator follows it. It then emits the row and the separator if one is needed.
 * Neighbours are read at index ±1 from the same list.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import app.net.model.ChatMessage

class MessageListItemContent(
    private val messages: List<ChatMessage>,
    private val labelState: MutableState<String>
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val message = messages[index]

        // The sender is mobileUserId, or else externalUserId parsed as a Long. A non-numeric id
        // gives null, so adjacent messages with such ids count as one sender.
        val currSenderId = message.user?.mobileUserId ?: message.externalUserId?.toLongOrNull()
        val prevSenderId = messages.getOrNull(index - 1)?.let {
            it.user?.mobileUserId ?: it.externalUserId?.toLongOrNull()
        }
        val isSameAsPrev = currSenderId == prevSenderId
        // Only the sender is compared here, not the date. A new day that starts with the same
        // sender as the previous message gets no avatar.
        val isFirstInGroup = !isSameAsPrev

        val nextMessage = messages.getOrNull(index + 1)
        val nextSenderId = nextMessage?.let {
            it.user?.mobileUserId ?: it.externalUserId?.toLongOrNull()
        }

        val currDate = formatDateOnly(message.time)
        val nextDate = formatDateOnly(nextMessage?.time)
        // This is true for the last message in the list, or when formatDateOnly differs between
        // this message and the next.
        val isDateChanged = nextMessage == null || currDate != nextDate
        val isLastInGroup = currSenderId != nextSenderId || isDateChanged

        val spaceHeight = if (isFirstInGroup) 32.dp else 4.dp

        ChatMessageItem(
            message = message,
            showAvatar = isFirstInGroup,
            isLastInGroup = isLastInGroup,
            labelState = labelState,
            topSpacerHeight = spaceHeight,
        )

        if (isDateChanged) {
            // The separator is labelled with this message's time and emitted after its row.
            dateSeparatorItem(formatRelativeDay(message.time))
        }
    }
}
