/*
 * Shows a remote WebRTC video stream full screen, with a status timer, a close button, an error
 * banner and a progress overlay layered above it, all driven by the view model's collected UI
 * state. When the screen enters composition it keeps the display on and starts the view model
 * once, and the close button stops the view model before calling onClose. The video surface exists
 * only while the state reports initialized. Its cleanup is split between a sink removal keyed on
 * the current track and a renderer release tied to that branch. Pinch gestures on the surface
 * update a zoom state shared with ScaleGestureListener, which forwards each value to the view
 * model.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import android.view.ScaleGestureDetector
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.IconButton
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.nfresponder.apis.R
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import java.util.concurrent.TimeUnit

/**
 * Full-screen WebRTC video player with pinch-to-zoom, a streaming timer and connection status overlays.
 *
 * Uses [AndroidView] interop because Compose has no built-in WebRTC video sink.
 * A [SurfaceViewRenderer] is created once per [remember] lifetime,
 * attached/detached on track changes via [DisposableEffect], and released on dispose.
 *
 * @param onClose Called when the user dismisses the stream screen.
 * @param viewModel ViewModel providing the stream state and the remote video track.
 */
@Composable
fun WebRtcStreamingScreen(
    onClose: () -> Unit,
    viewModel: WebRtcStreamingViewModel
) {
    // Collection pauses while the lifecycle is below STARTED, so the overlays reflect the last
    // state seen before that.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val streamingStartTime = uiState.streamingStartTime
    // Only this clock drives the timer's elapsed value; it advances only through the loop below,
    // so the displayed time freezes whenever that loop is not running.
    var currentTime by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val view = LocalView.current

    // Keep the display awake while the stream screen is shown
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }

    // Unit key means start runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.start(context)
    }

    // Refresh the clock once per second while the stream is live and not paused
    LaunchedEffect(uiState.isStreaming, uiState.isPaused) {
        // Changing either key cancels this coroutine and starts a new one, so pausing or stopping
        // ends the ticking and resuming restarts it with an immediate update.
        while (uiState.isStreaming && !uiState.isPaused) {
            currentTime = System.currentTimeMillis()
            delay(1000L)
        }
    }

    // Remembered outside the initialized branch, so the zoom level survives the renderer being
    // recreated.
    val zoomScale = remember { mutableFloatStateOf(1f) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        if (uiState.isInitialized) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Remembered inside the initialized branch, so the renderer lives only while that
                // branch is composed; if initialization drops, it is released, and a new one is
                // built when it returns.
                val surfaceRenderer = remember {
                    SurfaceViewRenderer(context).apply {
                        // Initialized with the EGL context from EglBaseHolder before any track is
                        // attached; aspect-fill crops the video to cover the screen instead of
                        // letterboxing it.
                        init(EglBaseHolder.getEglBaseContext(), null)
                        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                        setEnableHardwareScaler(true)
                        setMirror(false)
                    }
                }

                // Read on every recomposition, so when the view model hands out a different track,
                // the keyed effect below swaps the sink.
                val remoteTrack = viewModel.getVideoTrack()

                // A new or null track disposes the previous sink first; a null track gets a no-op
                // result because nothing was attached.
                DisposableEffect(remoteTrack) {
                    remoteTrack?.let {
                        it.addSink(surfaceRenderer)
                        TrackSinkDisposable(it, surfaceRenderer)
                    } ?: NoOpDisposable()
                }

                // Unit key ties the release to this branch leaving composition rather than to
                // track changes.
                DisposableEffect(Unit) {
                    RendererDisposable(surfaceRenderer)
                }

                // The factory runs once and returns the remembered renderer; with no update block,
                // the touch listener is installed only at creation.
                AndroidView(
                    factory = { ctx ->
                        // Pinch gestures update the zoom level that is forwarded to the view model
                        val detector = ScaleGestureDetector(
                            ctx,
                            ScaleGestureListener(maxZoom = 4f, model = viewModel, zoomState = zoomScale)
                        )
                        surfaceRenderer.setOnTouchListener { _, event ->
                            detector.onTouchEvent(event)
                            // Consuming every event lets the detector see each gesture from its
                            // first down event, which it needs to track multi-finger scaling.
                            true
                        }
                        surfaceRenderer
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // The union takes the larger of the status bar and the cutout inset on each side, so the
        // top overlays clear either one.
        val insetPadding = WindowInsets.statusBars.union(WindowInsets.displayCutout).asPaddingValues()

        // The timer needs a known start time; before streaming begins, only the close button and
        // the overlays can appear.
        if (uiState.isInitialized && streamingStartTime != null) {
            StreamingTimer(
                startTime = streamingStartTime,
                currentTime = currentTime,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = insetPadding.calculateTopPadding() + 8.dp),
                uiState = uiState
            )
        }

        // SpaceBetween with a single child leaves the close button at the start edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = insetPadding.calculateTopPadding() + 8.dp, end = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Stopping first lets the view model begin teardown before the caller navigates away.
            IconButton(onClick = { viewModel.stop(); onClose() }, modifier = Modifier
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
            ) {
                Icon(imageVector = Icons.Default.Close, contentDescription = null)
            }
        }

        // The banner appears whenever an error message exists, independent of the connection
        // flags.
        uiState.error?.let { error ->
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.Red.copy(alpha = 0.9f)
            ) {
                Text(
                    text = error,
                    modifier = Modifier.padding(12.dp),
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Drawn last in the Box, so this dimmed layer sits over the video, the timer and the
        // controls while any transition is in progress.
        if (uiState.isInitializing || uiState.isConnecting || uiState.isDisconnecting) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(modifier = Modifier.size(48.dp), color = colorResource(R.color.design_default_color_primary))
                    Spacer(modifier = Modifier.height(16.dp))
                    // Order sets priority: if several flags are true at once, initializing wins
                    // over connecting, and connecting wins over disconnecting.
                    Text(text = when {
                        uiState.isInitializing -> "Initializing WebRTC..."
                        uiState.isConnecting -> "Connecting to stream..."
                        uiState.isDisconnecting -> "Disconnecting..."
                        else -> ""
                    }, color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
}

/**
 * Shows the connection status, the elapsed streaming time and, when known, the video resolution.
 */
@Composable
fun StreamingTimer(
    startTime: Long,
    currentTime: Long,
    modifier: Modifier = Modifier,
    uiState: WebRtcStreamingUiState
) {
    // For example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown
    // as 01:02:05.
    val elapsed = currentTime - startTime
    val hours = TimeUnit.MILLISECONDS.toHours(elapsed)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed) % 60
    val seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60
    // The resolution is a triple whose first two parts are the width and height; null yields no
    // text, so the label ends after the clock.
    val resolutionText = uiState.currentResolution?.let { " ${it.first}x${it.second}" } ?: ""

    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = 1f))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The dot is green only when the resolution's third value is true; a missing
            // resolution shows red.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(
                        if (uiState.currentResolution?.third ?: false) Color.Green.copy(alpha = 1f)
                        else Color.Red.copy(alpha = 1f),
                        CircleShape
                    )
                    .border(1.dp, Color.DarkGray, CircleShape)
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The status label checks flags in priority order, so LIVE hides CONNECTED, and ERROR
            // appears only when no connection flag is set; %02d pads the time parts but does not
            // cap hours at two digits.
            Text(
                text = "${
                    when {
                        uiState.isStreaming -> "LIVE"
                        uiState.isConnected -> "CONNECTED"
                        uiState.isConnecting -> "CONNECTING"
                        uiState.isInitializing -> "INITIALIZING"
                        uiState.error != null -> "ERROR"
                        else -> "DISCONNECTED"
                    }
                } ${String.format("%02d:%02d:%02d", hours, minutes, seconds)} $resolutionText",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
