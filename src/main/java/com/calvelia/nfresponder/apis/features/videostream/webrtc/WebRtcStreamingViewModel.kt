/*
 * Mirrors the process-wide WebRtcStreamingSession into a single WebRtcStreamingUiState flow for
 * the UI. Four coroutines in viewModelScope each collect one session flow and rewrite one slice of
 * the state through copy(), so each update keeps the fields owned by the other collectors. start,
 * stop, getVideoTrack and setZoom pass their calls on to the session. The session does not belong
 * to this view model, and the collectors end when viewModelScope is cancelled.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.VideoTrack
import videosession.VideoSessionEvents

/**
 * whipUrl, username and password are used only when start has to open a new session.
 */
class WebRtcStreamingViewModel(
    private val whipUrl: String,
    private val username: String,
    private val password: String,
    private val videoStreamRepository: VideoSessionEvents,
) : ViewModel() {

    /**
     * Written by the four collectors and by the already-active branch of start.
     */
    private val _uiState = MutableStateFlow(WebRtcStreamingUiState())
    val uiState: StateFlow<WebRtcStreamingUiState> = _uiState.asStateFlow()

    /**
     * Starts at 1 and afterwards holds whatever zoom the session reports back from setZoom.
     */
    private val _zoomLevel = MutableStateFlow(1f)
    private val zoomLevel: StateFlow<Float> = _zoomLevel.asStateFlow()

    init {
        viewModelScope.launch {
            // Every session state fully rewrites the five lifecycle flags except RECONNECTING,
            // STOPPING and ERROR, which keep the rest. For example, RECONNECTING after STREAMING
            // leaves isInitialized true.
            WebRtcStreamingSession.state.collect { state ->
                _uiState.value = when (state) {
                    WebRtcStreamingSession.SessionState.IDLE -> _uiState.value.copy(
                        isInitializing = false,
                        isInitialized = false,
                        isConnecting = false,
                        isConnected = false,
                        isStreaming = false,
                    )

                    WebRtcStreamingSession.SessionState.INITIALIZING -> _uiState.value.copy(
                        isInitializing = true,
                        isInitialized = false,
                        isConnecting = false,
                        isConnected = false,
                        isStreaming = false,
                    )

                    WebRtcStreamingSession.SessionState.CONNECTING -> _uiState.value.copy(
                        isInitializing = false,
                        isInitialized = true,
                        isConnecting = true,
                        isConnected = false,
                        isStreaming = false,
                    )

                    WebRtcStreamingSession.SessionState.RECONNECTING -> _uiState.value.copy(
                        isConnecting = true,
                        isConnected = false,
                        isStreaming = false,
                    )

                    // Clears error on entering STREAMING. The statusMessage collector also writes
                    // error, so whichever flow emits last decides the shown error.
                    WebRtcStreamingSession.SessionState.STREAMING -> _uiState.value.copy(
                        isInitializing = false,
                        isInitialized = true,
                        isConnecting = false,
                        isConnected = true,
                        isStreaming = true,
                        error = null,
                    )

                    // Leaves isInitialized and isConnected as they were and only marks the stream
                    // as winding down.
                    WebRtcStreamingSession.SessionState.STOPPING -> _uiState.value.copy(
                        isStreaming = false,
                        isDisconnecting = true,
                    )

                    WebRtcStreamingSession.SessionState.ERROR -> _uiState.value.copy(
                        isConnecting = false,
                        isConnected = false,
                        isStreaming = false,
                    )
                }
            }
        }
        viewModelScope.launch {
            // Every emission replaces error, including a null one, so a later empty status clears
            // an earlier message.
            WebRtcStreamingSession.statusMessage.collect { error ->
                _uiState.value = _uiState.value.copy(error = error)
            }
        }
        viewModelScope.launch {
            WebRtcStreamingSession.frameSize.collect { resolution ->
                _uiState.value = _uiState.value.copy(currentResolution = resolution)
            }
        }
        viewModelScope.launch {
            WebRtcStreamingSession.startTime.collect { startTime ->
                _uiState.value = _uiState.value.copy(streamingStartTime = startTime)
            }
        }
    }

    fun start(context: Context) {
        val session = WebRtcStreamingSession
        // Starts a session only if none is active. Otherwise the state is rebuilt from the
        // session's current values, because the collectors only report future changes from this
        // point.
        if (!session.isActive()) {
            session.startSession(
                context = context,
                whipUrl = whipUrl,
                username = username,
                password = password,
                repository = videoStreamRepository
            )
        } else {
            // Session already running: sync the UI state with it
            _uiState.value = _uiState.value.copy(
                isInitialized = true,
                isConnected = session.state.value == WebRtcStreamingSession.SessionState.STREAMING,
                isStreaming = session.state.value == WebRtcStreamingSession.SessionState.STREAMING,
                streamingStartTime = session.startTime.value
            )
        }
    }

    fun stop() {
        WebRtcStreamingSession.stopSession()
    }

    /**
     * Returns the session's current track, which is null when the session has none.
     */
    fun getVideoTrack(): VideoTrack? {
        return WebRtcStreamingSession.getVideoTrack()
    }

    fun setZoom(zoom: Float) {
        val session = WebRtcStreamingSession
        session.setZoomLevel(zoom)
        // Reads the zoom back instead of storing the argument, so the mirror matches what the
        // session actually applied.
        _zoomLevel.value = session.getZoomLevel()
    }
}
