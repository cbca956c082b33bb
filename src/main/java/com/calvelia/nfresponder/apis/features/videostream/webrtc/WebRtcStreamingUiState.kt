package com.calvelia.nfresponder.apis.features.videostream.webrtc

/**
 * WebRTC Streaming UI State
 * Track the state of WebRTC connection and streaming
 */
data class WebRtcStreamingUiState(
    val isInitializing: Boolean = false,
    val isInitialized: Boolean = false,
    val isConnecting: Boolean = false,
    val isConnected: Boolean = false,
    val isStreaming: Boolean = false,
    val isDisconnecting: Boolean = false,
    val error: String? = null,
    val isPaused: Boolean = false,
    val currentResolution: Triple<Int, Int, Boolean>? = null,
    val streamingStartTime: Long? = null
)
