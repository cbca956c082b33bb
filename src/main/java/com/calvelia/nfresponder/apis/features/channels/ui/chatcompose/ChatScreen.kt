package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The chat of one channel: a header with the channel name, member count and menu, the message
 * list (newest at the bottom, older pages loaded while scrolling up) and the input row, where the
 * microphone talks on the channel while held and the send button appears once text is typed.
 */
@Composable
fun ChatScreen(
    viewModel: ChatComposeViewModel,
    onStartTalk: () -> Unit,
    onEndTalk: () -> Unit,
    onMuteSpeakerToggled: (ChannelDetails) -> Unit,
    onMuteNotificationsToggled: (ChannelDetails) -> Unit,
    onTogglePinned: (ChannelDetails) -> Unit,
    onEditGroup: (String, Long) -> Unit,
) {
    val messages by viewModel.messagesFlow.collectAsState()
    val historyFetching by viewModel.historyFetchingFlow.collectAsState()
    val errorMessage by viewModel.errorMessageFlow.collectAsState()
    val sending by viewModel.sendingFlow.collectAsState()
    val channelDetails by viewModel.channelDetailsFlow.collectAsState()
    val channelLoading by viewModel.channelLoadingFlow.collectAsState()
    val channelState by viewModel.channelStateFlow.collectAsState()
    // Set by the fragment while someone transmits on this channel.
    val transmissionActive by viewModel.historyLoadingFlow.collectAsState()

    // The url of the voice message playing now; a message that starts playing takes it over.
    val labelState = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val menuExpanded = remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    val talking = remember { mutableStateOf(false) }
    val waveform = remember { mutableStateListOf<Float>().apply { repeat(WAVEFORM_BARS) { add(0f) } } }
    val fetchingState = rememberUpdatedState(historyFetching)

    // The list runs newest first with a reversed layout, so index 0 sits at the bottom.
    val newestFirst = remember(messages) { messages.asReversed() }

    LaunchedEffect(viewModel) {
        viewModel.audioLevelFlow.collect(WaveformCollector(waveform))
    }

    // Scrolling up towards the oldest loaded message asks for the next page of history.
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) to info.totalItemsCount
        }.distinctUntilChanged().collect(PageScrollCollector(viewModel, fetchingState))
    }

    // A new newest message brings the list back to the bottom.
    val newestId = messages.lastOrNull()?.let { it.messageId ?: it.time }
    LaunchedEffect(newestId) {
        if (newestId != null) {
            with(ListScrollToTop(listState)) { invokeSuspend() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        ChatHeader(
            channelDetails = channelDetails,
            state = channelState,
            menuExpanded = menuExpanded,
            onMuteSpeakerToggled = onMuteSpeakerToggled,
            onMuteNotificationsToggled = onMuteNotificationsToggled,
            onTogglePinned = onTogglePinned,
            onEditGroup = onEditGroup
        )

        if (channelLoading || historyFetching) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF00658E)
            )
        }

        errorMessage?.let {
            Text(
                text = it,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                color = Color(0xFFBA1A1A),
                fontSize = 13.sp
            )
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            if (messages.isEmpty() && !historyFetching) {
                Text(
                    text = stringResource(R.string.noMessagesYet),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF71787E),
                    fontSize = 14.sp
                )
            }
            LazyColumn(
                state = listState,
                reverseLayout = true,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                items(count = newestFirst.size) { index ->
                    with(MessageListItemContent(newestFirst, labelState)) {
                        renderItem(index)
                    }
                }
            }
        }

        if (talking.value || transmissionActive) {
            Waveform(samples = waveform)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = Color(0xFF191C1E), fontSize = 16.sp),
                maxLines = 4,
                decorationBox = { innerTextField ->
                    TextFieldDecoration(text).decorateTextField(innerTextField)
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            if (text.isBlank()) {
                val micEnabled = channelDetails != null && !transmissionActive
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(
                            color = if (micEnabled) Color(0xFF00658E) else Color(0xFFDDE3EA),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    MicButton(
                        isEnabled = micEnabled,
                        onPress = {
                            talking.value = true
                            onStartTalk()
                        },
                        onRelease = {
                            talking.value = false
                            onEndTalk()
                        }
                    ).renderButton()
                }
            } else {
                SendButton(
                    onSend = {
                        viewModel.sendMessage(text)
                        text = ""
                    },
                    text = text,
                    isLoading = sending
                ).renderSendButton()
            }
        }
    }
}

@Composable
private fun ChatHeader(
    channelDetails: ChannelDetails?,
    state: ChatComposeViewModel.ChannelUiState,
    menuExpanded: androidx.compose.runtime.MutableState<Boolean>,
    onMuteSpeakerToggled: (ChannelDetails) -> Unit,
    onMuteNotificationsToggled: (ChannelDetails) -> Unit,
    onTogglePinned: (ChannelDetails) -> Unit,
    onEditGroup: (String, Long) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF6FAFE))
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = channelDetails?.name ?: "",
                color = Color(0xFF191C1E),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (channelDetails != null) {
                Text(
                    text = stringResource(R.string.channelMembersCount, channelDetails.membersCount),
                    color = Color(0xFF71787E),
                    fontSize = 13.sp
                )
            }
        }
        if (state.isPinned) {
            Icon(
                painter = painterResource(R.drawable.ic_channel_pin),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF41484D)
            )
        }
        if (state.isMuteSpeaker) {
            Icon(
                painter = painterResource(R.drawable.ic_speaker_off_grey_24dp),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(20.dp),
                tint = Color(0xFF41484D)
            )
        }
        Box {
            IconButton(
                onClick = { menuExpanded.value = true },
                enabled = channelDetails != null
            ) {
                Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = null,
                    tint = Color(0xFF41484D)
                )
            }
            DropdownMenu(
                expanded = menuExpanded.value && channelDetails != null,
                onDismissRequest = { menuExpanded.value = false }
            ) {
                val details = channelDetails ?: return@DropdownMenu
                ChannelMenuItems(
                    onPinClick = { onTogglePinned(details) },
                    onMuteClick = { onMuteSpeakerToggled(details) },
                    onNotificationClick = { onMuteNotificationsToggled(details) },
                    onDetailsClick = { onEditGroup(details.type, details.entityId.toLongOrNull() ?: 0L) },
                    menuExpanded = menuExpanded,
                    isPinned = state.isPinned,
                    isMuted = state.isMuteSpeaker,
                    // The notification item offers enabling while notifications are muted.
                    notificationsEnabled = state.isMuteNotifications,
                    detailsEnabled = state.canEdit
                ).buildMenuItems(this)
            }
        }
    }
}

/** Bars of the latest audio levels, newest on the left. */
@Composable
private fun Waveform(samples: List<Float>) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .padding(horizontal = 16.dp)
    ) {
        val count = samples.size.coerceAtLeast(1)
        val slot = size.width / count
        val barWidth = slot * 0.6f
        samples.forEachIndexed { index, level ->
            // A silent sample still shows a short bar so the row stays visible.
            val barHeight = (level.coerceIn(0f, 1f) * size.height).coerceAtLeast(2f)
            drawRoundRect(
                color = Color(0xFF00658E),
                topLeft = Offset(index * slot + (slot - barWidth) / 2, (size.height - barHeight) / 2),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2, barWidth / 2)
            )
        }
    }
}

private const val WAVEFORM_BARS = 32
