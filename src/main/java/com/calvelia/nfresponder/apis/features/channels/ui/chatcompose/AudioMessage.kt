package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.SdkManagerImpl
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepoImpl
import kotlinx.coroutines.delay

/**
 * A voice message: play/pause button, a seek bar that can be pressed or dragged, and the position
 * and length in seconds. Only one voice message plays at a time: starting one writes its url into
 * labelState, and any other playing message pauses when it sees that change.
 */
@Composable
fun AudioMessage(
    url: String?,
    durationInSec: Double?,
    labelState: MutableState<String>,
) {
    val context = LocalContext.current
    val label = url ?: ""

    val player = remember(label) { mutableStateOf<MediaPlayer?>(null) }
    // A player has been prepared and started at least once; it may be paused since.
    val isPlaying = remember(label) { mutableStateOf(false) }
    // Sound is running right now (the seek handler sets it true on start and false on pause).
    val isRunning = remember(label) { mutableStateOf(false) }
    val durationSec = remember(label) { mutableStateOf(durationInSec?.toInt() ?: 0) }
    val positionSec = remember(label) { mutableStateOf(0) }
    val fractionState = remember(label) { mutableStateOf(0f) }
    val dragFraction = remember(label) { mutableStateOf<Float?>(null) }
    val isDragging = remember(label) { mutableStateOf(false) }
    val progress = remember(label) { mutableStateOf(0f) }
    val loading = remember(label) { mutableStateOf(false) }
    val failed = remember(label) { mutableStateOf(false) }

    DisposableEffect(label) { MediaPlayerDisposable(player) }

    // Another message started playing: this one pauses.
    LaunchedEffect(labelState.value) {
        if (labelState.value != label && isRunning.value) {
            try {
                player.value?.pause()
            } catch (ignore: IllegalStateException) {
            }
            isRunning.value = false
        }
        if (labelState.value != label && loading.value) {
            player.value?.release()
            player.value = null
            loading.value = false
        }
    }

    // While sound runs the bar follows the player, except during a drag.
    LaunchedEffect(isRunning.value) {
        while (isRunning.value) {
            val mp = player.value ?: break
            if (!isDragging.value) {
                try {
                    val duration = mp.duration.coerceAtLeast(1)
                    val position = mp.currentPosition
                    fractionState.value = (position.toFloat() / duration).coerceIn(0f, 1f)
                    positionSec.value = position / 1000
                } catch (ignore: IllegalStateException) {
                }
            }
            delay(100)
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = {
                val mp = player.value
                when {
                    mp == null -> {
                        labelState.value = label
                        showChatScreen(label, player, context, loading, failed, isPlaying, durationSec,
                            dragFraction, fractionState, positionSec, isRunning)
                    }
                    isRunning.value -> {
                        mp.pause()
                        isRunning.value = false
                    }
                    isPlaying.value -> {
                        labelState.value = label
                        mp.start()
                        isRunning.value = true
                    }
                }
            },
            enabled = label.isNotEmpty() && !loading.value,
            modifier = Modifier.size(36.dp)
        ) {
            if (loading.value) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(
                    painter = painterResource(
                        if (isRunning.value) R.drawable.ic_channel_pause_message else R.drawable.ic_channel_play_message
                    ),
                    contentDescription = if (isRunning.value) "Pause" else "Play",
                    tint = Color.Unspecified
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        Box(
            modifier = Modifier
                .width(140.dp)
                .height(24.dp)
                .pointerInput(label) {
                    val handler = AudioPlayerSeekHandler(
                        player, labelState, label, isDragging, progress, isPlaying, isRunning,
                        durationSec, positionSec, fractionState, dragFraction, context, loading, failed
                    )
                    awaitEachGesture { with(handler) { invokeSuspend() } }
                },
            contentAlignment = Alignment.Center
        ) {
            LinearProgressIndicator(
                progress = if (isDragging.value) progress.value else fractionState.value,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF00658E),
                backgroundColor = Color(0xFFC0C7CD)
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = if (failed.value) "—" else "${positionSec.value}/${durationSec.value} s",
            fontSize = 12.sp,
            color = Color(0xFF41484D)
        )
    }
}

/**
 * Starts a voice message from scratch: a new player is prepared for the recording at url and,
 * once ready, seeks to the fraction the user dropped the seek bar at (if any) and plays. While it
 * prepares `loading` is true; a failure sets `failed` and leaves no player behind.
 */
fun showChatScreen(
    url: String,
    player: MutableState<MediaPlayer?>,
    context: Context,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    durationSec: MutableState<Int>,
    dragFraction: MutableState<Float?>,
    fractionState: MutableState<Float>,
    positionSec: MutableState<Int>,
    isRunning: MutableState<Boolean>,
) {
    if (url.isEmpty()) {
        failed.value = true
        return
    }
    player.value?.release()
    val mp = MediaPlayer()
    player.value = mp
    loading.value = true
    failed.value = false

    fun fail() {
        loading.value = false
        failed.value = true
        isPlaying.value = false
        isRunning.value = false
        if (player.value === mp) player.value = null
        mp.release()
    }

    try {
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        // A bare path names a recording on the session's recordings host, which wants the
        // account's token; a full url is played as it is.
        val sessionId = ChannelsRepoImpl.sessionId
        val recordingsHost = "https://$sessionId-rec.recordings.example"
        val fullUrl = if (url.startsWith("http")) url else "$recordingsHost/play/$url"
        val headers = HashMap<String, String>()
        val fullUri = Uri.parse(fullUrl)
        if (fullUri.scheme == "https" &&
            fullUri.authority.equals(Uri.parse(recordingsHost).authority, ignoreCase = true)) {
            SdkManagerImpl.getInstance(context).retrofitManager.accessToken?.let { headers["Authorization"] = it }
            headers["Origin"] = recordingsHost
        }
        mp.setDataSource(context, Uri.parse(fullUrl), headers)
        mp.setOnPreparedListener { prepared ->
            loading.value = false
            if (prepared.duration > 0) durationSec.value = prepared.duration / 1000
            dragFraction.value?.let { fraction ->
                val target = (prepared.duration.coerceAtLeast(1) * fraction).toInt()
                prepared.seekTo(target)
                fractionState.value = fraction
                positionSec.value = target / 1000
            }
            dragFraction.value = null
            prepared.start()
            isPlaying.value = true
            isRunning.value = true
        }
        // At the end the bar returns to the start; the player stays for a replay.
        mp.setOnCompletionListener {
            isRunning.value = false
            fractionState.value = 0f
            positionSec.value = 0
        }
        mp.setOnErrorListener { _, _, _ ->
            fail()
            true
        }
        mp.prepareAsync()
    } catch (e: Exception) {
        fail()
    }
}
