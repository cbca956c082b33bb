/*
 * Publishes the device camera and microphone to a WHIP endpoint over WebRTC and reports progress
 * through read-only state flows. startSession stores the endpoint and credentials, then on a
 * main-thread scope builds the factory and local media, creates the peer connection, adds the
 * tracks and creates an offer. The offer is rewritten to put H264 first and cap bandwidth, set
 * locally, posted through whipClient, and the answer is applied as the remote description. ICE
 * callbacks move the state to STREAMING or call scheduleReconnect, which rebuilds the connection
 * with growing delays until it streams or stopSession sets stopRequested. Every WebRTC handle is a
 * mutable field of this singleton, shared by the start, reconnect and stop paths.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import android.content.Context
import app.turn.config.TurnServerResponse
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import videosession.VideoSessionEvents

/**
 * Coroutine-based WebRTC session managing peer connection lifecycle, local media capture, SDP negotiation, state propagation and reconnection.
 */
object WebRtcStreamingSession {
    /**
     * Lifecycle phases published through state. ERROR counts as active in isActive, so after a
     * failure startSession is ignored until stopSession returns the state to IDLE.
     */
    enum class SessionState { IDLE, INITIALIZING, CONNECTING, STREAMING, RECONNECTING, ERROR, STOPPING }

    /**
     * Written from SDP callbacks, ICE callbacks and coroutines; consumers only see the read-only
     * view below.
     */
    private val mutableState =
        MutableStateFlow(SessionState.IDLE)
    val state: StateFlow<SessionState> = mutableState.asStateFlow()

    /**
     * Width and height of the last delivered frame buffer, plus whether that size equals the
     * requested capture size in either orientation. Null until the first frame arrives and again
     * after stopSession.
     */
    private val mutableFrameSize =
        MutableStateFlow<Triple<Int, Int, Boolean>?>(null)
    val frameSize: StateFlow<Triple<Int, Int, Boolean>?> =
        mutableFrameSize.asStateFlow()

    /**
     * Wall-clock milliseconds taken when startSession is accepted and cleared by stopSession;
     * reconnects leave it unchanged.
     */
    private val mutableStartTime =
        MutableStateFlow<Long?>(null)
    val startTime: StateFlow<Long?> =
        mutableStartTime.asStateFlow()

    /**
     * Error or reconnect progress text; cleared when ICE connects and on start and stop.
     */
    private val mutableStatusMessage =
        MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> =
        mutableStatusMessage.asStateFlow()

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
     * Dispatchers.Main runs every launched block on the main thread. The scope itself is never
     * cancelled, so it serves all sessions.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Set to the application context in startSession; while it is null, setupLocalMedia does
     * nothing and initializeFactory throws.
     */
    private var appContext: Context? = null

    /**
     * Created in initializeFactory and disposed only in disposeConnection, so reconnects reuse the
     * same factory.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Replaced on each reconnect. Callbacks and delayed checks read this field when they run, so
     * they see whichever connection is current at that moment.
     */
    private var peerConnection: PeerConnection? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null

    /**
     * Local camera track, e.g. for a preview renderer. Null before setup and after release, and
     * each reconnect replaces the instance.
     */
    fun getVideoTrack(): VideoTrack? {
        return videoTrack
    }

    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Signalling client for the WHIP exchange; the URL and credentials below are reused unchanged
     * on every reconnect.
     */
    private var whipClient = WhipClient()
    private var whipUrl = ""
    private var username = ""
    private var password = ""

    /**
     * Receives notifyStreamCreated once the initial setup calls have returned and
     * notifyStreamDestroyed on stop; reconnects do not notify it.
     */
    private var repository: VideoSessionEvents? = null

    /**
     * Set only after the factory and local media are built, so a repeated initializeFactory call
     * skips rebuilding them; cleared by stopSession.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Checked by callbacks, reconnect paths and the zoom observer so work already in flight stops
     * after stopSession; reset by startSession.
     */
    private val stopRequested = AtomicBoolean(false)
    /**
     * True while a reconnect job waits or rebuilds; an ICE connection clears it.
     */
    private val reconnecting = AtomicBoolean(false)
    /**
     * Consecutive reconnect attempts, which feed computeReconnectDelay. Reset at start, at stop,
     * and after ten seconds of stable ICE connection.
     */
    private val reconnectAttempts = AtomicInteger(0)
    /**
     * Holds at most one pending reconnect, because scheduleReconnect cancels the previous job
     * before storing a new one.
     */
    private var reconnectJob: Job? = null
    /**
     * Delayed check that resets the attempt counter; cancelled when ICE reports DISCONNECTED or
     * FAILED.
     */
    private var iceMonitorJob: Job? = null

    /**
     * Volatile because ZoomingCapturerObserver reads it on the capture thread while setZoomLevel
     * writes it from other threads.
     */
    @Volatile
    private var zoomFactor: Float = 1.0f

    fun getZoomLevel(): Float = zoomFactor

    /**
     * Clamps to the range 1.0 to 4.0 and maps NaN to 1.0; e.g. 6.5 becomes 4.0 and 0.3 becomes
     * 1.0. The next captured frame uses the new value without restarting capture.
     */
    fun setZoomLevel(zoom: Float) {
        val clamped = when {
            zoom.isNaN() -> 1.0f
            zoom < 1.0f -> 1.0f
            zoom > 4.0f -> 4.0f
            else -> zoom
        }
        zoomFactor = clamped
    }

    /**
     * Every state except IDLE and STOPPING counts as active.
     */
    fun isActive(): Boolean = mutableState.value in
            listOf(
                SessionState.INITIALIZING,
                SessionState.CONNECTING,
                SessionState.STREAMING,
                SessionState.RECONNECTING,
                SessionState.ERROR
            )

    /**
     * Returns at once when a session is already active. Otherwise it stores the parameters, resets
     * the stop and reconnect flags, and launches setup on the main scope, so it returns before any
     * WebRTC work runs. A setup failure sets ERROR and schedules a reconnect instead of
     * propagating to the caller.
     */
    fun startSession(
        context: Context,
        whipUrl: String,
        username: String,
        password: String,
        repository: VideoSessionEvents
    ) {
        if (isActive()) return
        // Set synchronously so a second call made before the coroutine runs sees an active state
        // and returns.
        mutableState.value = SessionState.INITIALIZING

        appContext = context.applicationContext
        this.whipUrl = whipUrl
        this.username = username
        this.password = password
        this.repository = repository

        stopRequested.set(false)
        reconnecting.set(false)
        reconnectAttempts.set(0)
        mutableStatusMessage.value = null
        mutableStartTime.value = System.currentTimeMillis()

        scope.launch {
            try {
                mutableState.value = SessionState.INITIALIZING
                // Must come before createPeerConnection, because it builds the factory and the
                // local tracks that addTracksToConnection attaches.
                initializeFactory()

                mutableState.value = SessionState.CONNECTING
                createPeerConnection()
                addTracksToConnection()
                // Only starts asynchronous negotiation; the WHIP exchange continues from SDP
                // callbacks, so reaching the next line does not mean media is flowing.
                createOffer()

                this@WebRtcStreamingSession.repository?.notifyStreamCreated()
            } catch (e: Exception) {
                mutableStatusMessage.value = "Failed to start streaming: ${e.message}"
                mutableState.value = SessionState.ERROR
                scheduleReconnect()
            }
        }
    }

    /**
     * Sets the stop flag first so running callbacks and jobs bail out, cancels all three jobs,
     * disposes every WebRTC object, then resets the published flows to idle values. Runs
     * synchronously; only the destroyed notification is deferred to the scope.
     */
    fun stopSession() {
        mutableState.value = SessionState.STOPPING
        stopRequested.set(true)

        statsJob?.cancel()
        statsJob = null

        reconnectJob?.cancel()
        reconnectJob = null

        iceMonitorJob?.cancel()
        iceMonitorJob = null

        disposeConnection()

        // Launched on the scope with failures ignored, so a throwing listener cannot break the
        // stop sequence.
        scope.launch {
            try { repository?.notifyStreamDestroyed() } catch (_: Exception) {}
        }

        mutableState.value = SessionState.IDLE
        mutableStartTime.value = null
        mutableFrameSize.value = null
        mutableStatusMessage.value = null
        initialized.set(false)
        reconnectAttempts.set(0)
    }

    /**
     * The connection closes before its tracks and sources are released, and the factory that
     * created them is disposed last.
     */
    private fun disposeConnection() {
        try { peerConnection?.close() } catch (_: Exception) {}
        peerConnection = null
        releaseMedia()
        try { peerConnectionFactory?.dispose() } catch (_: Exception) {}
        peerConnectionFactory = null
    }

    /**
     * Creates video and audio sources and tracks, picks the first back camera or else the first
     * front camera, wraps the source observer with the zoom wrapper, and starts capture at the
     * configured format. Without a context it does nothing; without a camera the tracks exist but
     * receive no frames.
     */
    private fun setupLocalMedia() {
        val ctx = appContext ?: return
        val factory = peerConnectionFactory

        // false marks the source as a camera source rather than a screencast.
        videoSource = factory?.createVideoSource(false)
        videoTrack = factory?.createVideoTrack("video_track", videoSource)

        val audioConstraints = MediaConstraints()
        audioSource = factory?.createAudioSource(audioConstraints)
        audioTrack = factory?.createAudioTrack("audio_track", audioSource)

        val enumerator = Camera2Enumerator(ctx)
        val deviceNames = enumerator.deviceNames

        for (deviceName in deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null)
                break
            }
        }

        // This fallback runs only when no back-facing camera was found.
        if (videoCapturer == null) {
            for (deviceName in deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    videoCapturer = enumerator.createCapturer(deviceName, null)
                    break
                }
            }
        }

        // Setup zoom
        val originalObserver = videoSource?.capturerObserver
        // Frames pass from the capturer through the zoom wrapper into the source, so zoom applies
        // before encoding and before local sinks see a frame.
        val observerToPass = originalObserver?.let { ZoomingCapturerObserver(it) }

        // Capture runs on a dedicated thread named CaptureThread using the EGL context from
        // EglBaseHolder.
        surfaceTextureHelper =
            SurfaceTextureHelper.create("CaptureThread", EglBaseHolder.getEglBaseContext())

        videoCapturer?.initialize(surfaceTextureHelper, ctx, observerToPass ?: originalObserver)
        // The same format drives both startCapture and the size check in the sink.
        val (w, h, fps) = getCaptureFormat()
        // The sink sees every frame delivered to the track and reports its buffer size.
        videoTrack?.addSink { frame -> updateFrameSize(w, h, frame) }
        videoCapturer?.startCapture(w, h, fps)
    }

    /**
     * Publishes only when width or height changes, so the flow is not rewritten on every frame.
     * Example: with 1280x720 requested, a 720x1280 buffer gives (720, 1280, true) and a 960x540
     * buffer gives (960, 540, false).
     */
    private fun updateFrameSize(requestedW: Int, requestedH: Int, frame: VideoFrame) {
        val bufferW = frame.buffer.width
        val bufferH = frame.buffer.height

        if (frameSize.value?.first != bufferW || frameSize.value?.second != bufferH) {
            // True when the delivered frame has the requested size in either orientation
            val matchesRequested = (requestedW == bufferW && requestedH == bufferH) ||
                    (requestedW == bufferH && requestedH == bufferW)
            mutableFrameSize.value = Triple(bufferW, bufferH, matchesRequested)
        }
    }

    /**
     * Creates a send-only offer, rewrites it, sets the rewritten SDP as local description, and
     * posts it to the WHIP server only after that succeeds. Each failure sets ERROR with its own
     * message and reconnects unless a stop was requested.
     */
    private fun createOffer() {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
            mandatory.add(MediaConstraints.KeyValuePair("VoiceActivityDetection", "false"))
        }

        peerConnection?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp?.let { offer ->
                    val h264Sdp = preferH264Sdp(offer)
                    val sdpWithBandwidth = setBandwidthLimit(h264Sdp)
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            // Launched on the scope because sendOfferToWhipServer suspends and
                            // this callback is not a coroutine.
                            scope.launch { sendOfferToWhipServer(sdpWithBandwidth) }
                        }
                        override fun onCreateSuccess(sessionDescription: SessionDescription?) {}
                        override fun onCreateFailure(error: String?) {
                            mutableState.value = SessionState.ERROR
                            mutableStatusMessage.value = "Failed to create connection"
                            if (!stopRequested.get()) scheduleReconnect()
                        }
                        override fun onSetFailure(error: String?) {
                            mutableState.value = SessionState.ERROR
                            mutableStatusMessage.value = "Failed to set local description"
                            if (!stopRequested.get()) scheduleReconnect()
                        }
                    }, sdpWithBandwidth)
                }
            }

            // Set callbacks do not fire for offer creation; only the create callbacks matter here.
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
            override fun onCreateFailure(error: String?) {
                mutableState.value = SessionState.ERROR
                mutableStatusMessage.value = "Failed to create offer"
                if (!stopRequested.get()) scheduleReconnect()
            }
        }, constraints)
    }

    /**
     * Builds the ICE server list from TURN entries in the org configuration, then creates the
     * connection whose observer maps ICE connection changes onto session state. Without a factory
     * the connection stays null and the later steps do nothing.
     */
    private fun createPeerConnection() {
        val iceServers = mutableListOf<PeerConnection.IceServer>()

        // Configuration item 306 is parsed by TurnServerResponse; if parsing yields null, the
        // server list stays empty.
        val turnItem = ConfigurationStore.getInstance().orgConfigs.items[306]
        TurnServerResponse.parse(turnItem?.configurationValue)?.turnServerConfigs?.forEach { server ->
            val url = server.url
            if (url.isNotBlank()) {
                try {
                    // Bare entries get the turn: scheme, e.g. host:3478 becomes turn:host:3478,
                    // while turn: and turns: URLs pass through unchanged.
                    val turnUrl = if (url.startsWith("turn:") || url.startsWith("turns:")) url else "turn:$url"
                    iceServers.add(
                        PeerConnection.IceServer.builder(turnUrl)
                            .setUsername(server.username)
                            .setPassword(server.password)
                            .createIceServer()
                    )
                } catch (_: Exception) {}
            }
        }

        // MAXBUNDLE with required RTCP mux puts all media on one transport, and continual
        // gathering keeps collecting candidates after the offer.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        peerConnection = peerConnectionFactory?.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceConnectionChange(iceState: PeerConnection.IceConnectionState?) {
                when (iceState) {
                    PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                        mutableState.value = SessionState.STREAMING
                        mutableStatusMessage.value = null
                        reconnecting.set(false)
                        iceMonitorJob?.cancel()

                        // Reset the attempt counter once the connection has stayed up for a while
                        iceMonitorJob = scope.launch {
                            delay(10000)
                            when (peerConnection?.iceConnectionState()) {
                                PeerConnection.IceConnectionState.CONNECTED -> reconnectAttempts.set(0)
                                PeerConnection.IceConnectionState.COMPLETED -> reconnectAttempts.set(0)
                                else -> {}
                            }
                        }
                    }
                    PeerConnection.IceConnectionState.DISCONNECTED -> {
                        iceMonitorJob?.cancel()
                        // DISCONNECTED may recover on its own, so a reconnect starts only if the
                        // same state still holds 3 s later and no stop was requested.
                        scope.launch {
                            delay(3000)
                            if (peerConnection?.iceConnectionState() == PeerConnection.IceConnectionState.DISCONNECTED && !stopRequested.get()) {
                                mutableState.value = SessionState.RECONNECTING
                                scheduleReconnect()
                            }
                        }
                    }
                    // FAILED does not recover on its own, so a reconnect is scheduled immediately.
                    PeerConnection.IceConnectionState.FAILED -> {
                        iceMonitorJob?.cancel()
                        if (!stopRequested.get()) {
                            mutableState.value = SessionState.RECONNECTING
                            scheduleReconnect()
                        }
                    }
                    else -> {}
                }
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceCandidate(candidate: IceCandidate?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(dataChannel: DataChannel?) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
            override fun onRenegotiationNeeded() {}
        })
    }

    /**
     * Stops capture before disposing the capturer, then disposes tracks before their sources and
     * the texture helper last. Failures inside the wrapped disposals are swallowed and the field
     * is still cleared.
     */
    private fun releaseMedia() {
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        videoCapturer?.dispose()
        videoCapturer = null

        try { videoTrack?.dispose() } catch (_: Exception) {}
        videoTrack = null

        try { audioTrack?.dispose() } catch (_: Exception) {}
        audioTrack = null

        try { videoSource?.dispose() } catch (_: Exception) {}
        videoSource = null

        try { audioSource?.dispose() } catch (_: Exception) {}
        audioSource = null

        try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
        surfaceTextureHelper = null
    }

    /**
     * Re-applies sender parameters after an answer is set; cancelled by stopSession and replaced
     * by each new answer.
     */
    private var statsJob: Job? = null

    /**
     * Sets the first encoding of each video sender to keep resolution under congestion, a bitrate
     * between 1 and 6 Mbps, the configured capture frame rate, no downscaling and raised priority.
     * It skips senders without a track, tracks whose kind() throws IllegalStateException,
     * non-video senders and senders without encodings. A rejected setParameters call is ignored.
     */
    private fun applySenderParameters() {
        if (stopRequested.get()) return
        val desiredFps = getCaptureFormat().third
        peerConnection?.senders?.forEach { sender ->
            val track = sender.track() ?: return@forEach
            val kind = try { track.kind() } catch (_: IllegalStateException) { return@forEach }
            if (kind != "video") return@forEach
            val params = sender.parameters
            val encodings = params.encodings
            if (encodings == null || encodings.isEmpty()) return@forEach
            val encoding = encodings[0]
            try {
                params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                encoding.minBitrateBps = 1_000_000
                encoding.maxBitrateBps = 6_000_000
                encoding.maxFramerate = desiredFps
                encoding.scaleResolutionDownBy = 1.0
                encoding.bitratePriority = 4.0
                encoding.networkPriority = 3
                encoding.active = true
                sender.setParameters(params)
            } catch (_: Exception) {}
        }
    }

    /**
     * Moves every H264 payload type to the front of the m=video line, keeping the other types in
     * their original order. When no fmtp line for an H264 type contains profile-level-id=42e01f,
     * it adds one for the first H264 type. The input is returned unchanged when there is no video
     * section or no H264 codec.
     */
    private fun preferH264Sdp(sdp: SessionDescription): SessionDescription {
        val sdpString = sdp.description
        // SDP lines are CRLF-separated, and the same separator is used to rejoin them.
        val sdpLines = sdpString.split("\r\n").toMutableList()

        val videoSectionIndex = sdpLines.indexOfFirst { it.startsWith("m=video") }
        if (videoSectionIndex == -1) return sdp

        val h264PayloadTypes = mutableListOf<String>()
        val fmtpLines = mutableListOf<String>()

        var currentIndex = videoSectionIndex + 1
        // Scans only the video section, which ends at the next m= line or at the end of the SDP.
        while (currentIndex < sdpLines.size && !sdpLines[currentIndex].startsWith("m=")) {
            if (sdpLines[currentIndex].startsWith("a=rtpmap:") && sdpLines[currentIndex].contains("H264", ignoreCase = true)) {
                val payloadType = sdpLines[currentIndex].substringAfter("a=rtpmap:").substringBefore(" ")
                h264PayloadTypes.add(payloadType)
            }
            // An fmtp line is kept when its payload type matches an H264 type already found in
            // this section.
            if (sdpLines[currentIndex].startsWith("a=fmtp:") && h264PayloadTypes.contains(sdpLines[currentIndex].substringAfter("a=fmtp:").substringBefore(" "))) {
                fmtpLines.add(sdpLines[currentIndex])
            }
            currentIndex++
        }

        if (h264PayloadTypes.isEmpty()) return sdp

        // m-line fields are media, port and protocol, followed by payload types from index 3.
        // Example: m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103 with H264 at 102 and 103 becomes
        // m=video 9 UDP/TLS/RTP/SAVPF 102 103 96 97.
        val mLineElements = sdpLines[videoSectionIndex].split(" ").toMutableList()
        if (mLineElements.size > 3) {
            val reorderedPayloadTypes = mutableListOf<String>()
            reorderedPayloadTypes.addAll(h264PayloadTypes)
            for (i in 3 until mLineElements.size) {
                if (!h264PayloadTypes.contains(mLineElements[i])) {
                    reorderedPayloadTypes.add(mLineElements[i])
                }
            }
            sdpLines[videoSectionIndex] = "${mLineElements[0]} ${mLineElements[1]} ${mLineElements[2]} ${reorderedPayloadTypes.joinToString(" ")}"
        }

        // The insertion point is the end of the video section, so the added fmtp line becomes its
        // last attribute.
        var insertIndex = videoSectionIndex + 1
        while (insertIndex < sdpLines.size && !sdpLines[insertIndex].startsWith("m=")) {
            insertIndex++
        }

        // Example: H264 types 102 and 103 with no matching fmtp line add a=fmtp:102
        // profile-level-id=42e01f;level-asymmetry-allowed=1;packetization-mode=1 at the end of the
        // section.
        val hasProfileLevelFmtp = fmtpLines.isNotEmpty() && fmtpLines.any { it.contains("profile-level-id=42e01f") }
        if (!hasProfileLevelFmtp && h264PayloadTypes.isNotEmpty()) {
            val firstPt = h264PayloadTypes[0]
            val optimalH264Fmtp = "a=fmtp:$firstPt profile-level-id=42e01f;level-asymmetry-allowed=1;packetization-mode=1"
            sdpLines.add(insertIndex, optimalH264Fmtp)
        }

        val mungedSdp = sdpLines.joinToString("\r\n")
        return SessionDescription(sdp.type, mungedSdp)
    }

    /**
     * Reads the frame rate from config item 312, defaulting to 10 when it is absent or not an
     * integer, and the resolution from item 316. The values 480p, 720p and 1080p map to 640x480,
     * 1280x720 and 1920x1080, and anything else to 1280x720. The config is read on every call, so
     * a change applies at the next capture start or sender update.
     */
    private fun getCaptureFormat(): Triple<Int, Int, Int> {
        val fpsConfig = ConfigurationStore.getInstance().orgConfigs.get(312)
        val resolutionConfig = ConfigurationStore.getInstance().orgConfigs.get(316)
        val fps = (fpsConfig?.toIntOrNull() ?: 10)
        val (width, height) = when (resolutionConfig) {
            "480p" -> Pair(640, 480)
            "720p" -> Pair(1280, 720)
            "1080p" -> Pair(1920, 1080)
            else -> Pair(1280, 720)
        }
        return Triple(width, height, fps)
    }

    /**
     * Builds the factory once per session and returns early when already initialized. The factory
     * gets an encoder factory that shares the EGL context and enables H264 High Profile but not
     * the Intel VP8 encoder. It also sets up local media, so capture starts before any connection
     * exists.
     */
    private fun initializeFactory() {
        if (initialized.get()) return

        val ctx = appContext ?: throw IllegalStateException("Context not set")
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx)
                .setEnableInternalTracer(true)
                .createInitializationOptions()
        )

        val options = PeerConnectionFactory.Options()
        val encoderFactory = DefaultVideoEncoderFactory(EglBaseHolder.getEglBaseContext(), /* enableIntelVp8Encoder */ false, /* enableH264HighProfile */ true)
        val decoderFactory = DefaultVideoDecoderFactory(EglBaseHolder.getEglBaseContext())

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()

        setupLocalMedia()
        initialized.set(true)
    }

    /**
     * Replaces any b= lines in the video section with b=AS:6000 (kbps) and b=TIAS:6000000 (bps) at
     * the end of the section, matching the 6 Mbps encoder ceiling in applySenderParameters. SDP
     * without a video section is rejoined otherwise unchanged.
     */
    private fun setBandwidthLimit(sdp: SessionDescription): SessionDescription {
        val sdpString = sdp.description
        val sdpLines = sdpString.split("\r\n").toMutableList()

        val videoSectionIndex = sdpLines.indexOfFirst { it.startsWith("m=video") }
        if (videoSectionIndex != -1) {
            var currentIndex = videoSectionIndex + 1
            while (currentIndex < sdpLines.size && !sdpLines[currentIndex].startsWith("m=")) {
                currentIndex++
            }

            // A removal shifts later lines up, so the index stays put and the section end moves
            // back by one.
            var bLineIndex = videoSectionIndex + 1
            while (bLineIndex < currentIndex) {
                if (sdpLines[bLineIndex].startsWith("b=")) {
                    sdpLines.removeAt(bLineIndex)
                    currentIndex--
                } else {
                    bLineIndex++
                }
            }

            sdpLines.add(currentIndex, "b=AS:6000")
            currentIndex++
            sdpLines.add(currentIndex, "b=TIAS:6000000")
        }

        val mungedSdp = sdpLines.joinToString("\r\n")
        return SessionDescription(sdp.type, mungedSdp)
    }

    /**
     * Rebuilds media and connection but keeps the factory. It closes the old connection and
     * releases capturer, tracks and sources, then recreates them and renegotiates. The 500 ms and
     * 200 ms pauses separate the release from the reopen. It returns once the offer is started,
     * not once media flows.
     */
    private suspend fun recreateConnection() {
        try { peerConnection?.close() } catch (_: Exception) {}
        peerConnection = null
        releaseMedia()
        delay(500)
        setupLocalMedia()
        delay(200)
        createPeerConnection()
        addTracksToConnection()
        createOffer()
        // Cleared once negotiation has started; success is judged later by the 15 s check in
        // scheduleReconnect.
        reconnecting.set(false)
    }

    /**
     * Posts the offer with the stored URL and credentials. A non-null answer becomes the remote
     * description; on success sender parameters are applied at once and then every 500 ms, up to
     * ten times, while STREAMING. A null answer, a failed result or an exception sets ERROR and
     * schedules a reconnect unless a stop was requested.
     */
    private suspend fun sendOfferToWhipServer(offer: SessionDescription) {
        try {
            val result = whipClient.sendOffer(whipUrl, username, password, offer)

            result.onSuccess { answerSdp ->
                if (answerSdp != null) {
                    peerConnection?.setRemoteDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            if (stopRequested.get()) return
                            applySenderParameters()
                            statsJob?.cancel()
                            statsJob = scope.launch {
                                // Ten passes at 500 ms cover about 5 s after the answer and
                                // re-apply the parameters once ICE reaches STREAMING.
                                repeat(10) {
                                    delay(500)
                                    if (stopRequested.get()) return@launch
                                    val state = mutableState.value
                                    if (state == SessionState.STREAMING) {
                                        applySenderParameters()
                                    }
                                }
                            }
                            // Keeps STREAMING when ICE connected before this answer callback ran.
                            if (mutableState.value != SessionState.STREAMING) mutableState.value = SessionState.CONNECTING
                        }
                        override fun onCreateSuccess(sessionDescription: SessionDescription?) {}
                        override fun onCreateFailure(error: String?) {
                            mutableState.value = SessionState.ERROR
                            if (!stopRequested.get()) scheduleReconnect()
                        }
                        override fun onSetFailure(error: String?) {
                            mutableState.value = SessionState.ERROR
                            if (!stopRequested.get()) scheduleReconnect()
                        }
                    }, answerSdp)
                } else {
                    mutableState.value = SessionState.ERROR
                    mutableStatusMessage.value = "Server returned invalid response"
                    if (!stopRequested.get()) scheduleReconnect()
                }
            }.onFailure {
                mutableState.value = SessionState.ERROR
                mutableStatusMessage.value = "Failed to connect to server"
                if (!stopRequested.get()) scheduleReconnect()
            }
        } catch (e: Exception) {
            mutableState.value = SessionState.ERROR
            mutableStatusMessage.value = "Connection error: ${e.message}"
            if (!stopRequested.get()) scheduleReconnect()
        }
    }

    /**
     * Synchronized so two failure reports arriving together cannot both cancel and replace
     * reconnectJob at the same moment. Each call increments the attempt count, waits per
     * computeReconnectDelay and rebuilds. After a further 15 s, any state other than STREAMING
     * schedules the next attempt, so retries continue until streaming or stopSession.
     */
    @Synchronized
    private fun scheduleReconnect() {
        if (stopRequested.get()) return
        // Cancelling the prior job folds overlapping failure reports into the newest attempt.
        reconnectJob?.cancel()
        val attempt = reconnectAttempts.incrementAndGet()

        reconnectJob = scope.launch {
            reconnecting.set(true)
            val delayMs = computeReconnectDelay(attempt)
            mutableStatusMessage.value = "Reconnecting (attempt $attempt)..."
            delay(delayMs)

            if (stopRequested.get()) {
                reconnecting.set(false)
                return@launch
            }

            try {
                recreateConnection()
                // Grace period for the new connection. ICE callbacks during it may set STREAMING,
                // or may call scheduleReconnect themselves, which cancels this job.
                delay(15000)
                try {
                    if (mutableState.value != SessionState.STREAMING && !stopRequested.get()) {
                        reconnecting.set(false)
                        scheduleReconnect()
                    } else {
                        reconnecting.set(false)
                    }
                } catch (e: Exception) {
                    reconnecting.set(false)
                    if (!stopRequested.get()) scheduleReconnect()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reconnecting.set(false)
                if (!stopRequested.get()) scheduleReconnect()
            }
        }
    }

    /**
     * Both tracks join the stream id stream; a track missing because setup failed is skipped.
     */
    private fun addTracksToConnection() {
        videoTrack?.let { peerConnection?.addTrack(it, listOf("stream")) }
        audioTrack?.let { peerConnection?.addTrack(it, listOf("stream")) }
    }

    /**
     * Doubles from 1 s per attempt, up to 32 s at the sixth attempt, then adds 0 to 199 ms of
     * jitter and caps the total at 30 s. Examples: attempt 1 gives 1000 to 1199 ms, attempt 3
     * gives 4000 to 4199 ms, attempt 5 gives 16000 to 16199 ms, and attempt 6 or later gives 30000
     * ms.
     */
    private fun computeReconnectDelay(attempt: Int): Long {
        val base = 1000L * (1 shl (attempt - 1).coerceAtMost(5))
        val jitter = (Math.random() * 200).toLong()
        return (base + jitter).coerceAtMost(30000)
    }

    /**
     * Digitally zooms by cropping the centre of each frame and scaling it back to full size before
     * forwarding; start and stop events pass straight through. Frames are dropped once a stop has
     * been requested.
     */
    private class ZoomingCapturerObserver(private val observer: CapturerObserver) : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) = observer.onCapturerStarted(success)
        override fun onCapturerStopped() = observer.onCapturerStopped()

        override fun onFrameCaptured(frame: VideoFrame) {
            if (stopRequested.get()) return
            try {
                val zoom = zoomFactor

                // At 1x the original frame is forwarded without cropping.
                if (zoom <= 1.0f) {
                    observer.onFrameCaptured(frame)
                    return
                }

                val src = frame.buffer
                val w = src.width
                val h = src.height

                // Example: a 1280x720 frame at zoom 2.0 crops 640x360 starting at (320, 180), then
                // scales back to 1280x720, so downstream frame sizes do not change.
                val cropW = (w / zoom).toInt().coerceAtLeast(1)
                val cropH = (h / zoom).toInt().coerceAtLeast(1)
                val cropX = ((w - cropW) / 2).coerceAtLeast(0)
                val cropY = ((h - cropH) / 2).coerceAtLeast(0)

                val cropped: VideoFrame.Buffer? = try {
                    src.cropAndScale(cropX, cropY, cropW, cropH, w, h)
                } catch (_: Exception) {
                    null
                }

                if (cropped != null) {
                    // The new frame owns the cropped buffer and is released after forwarding; the
                    // source frame is left to the caller.
                    val zoomedFrame = VideoFrame(cropped, frame.rotation, frame.timestampNs)
                    try {
                        observer.onFrameCaptured(zoomedFrame)
                    } finally {
                        zoomedFrame.release()
                    }
                } else {
                    observer.onFrameCaptured(frame)
                }
            } catch (_: Exception) {
                observer.onFrameCaptured(frame)
            }
        }
    }
}
