package com.calvelia.nfresponder.apis.controllers.videocontroller

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.opentok.android.BaseAudioDevice
import java.nio.ByteBuffer

/**
 * Audio device handed to the video SDK: the microphone is read with AudioRecord (voice
 * communication source) and the remote audio is played with AudioTrack on the voice call stream,
 * both 16-bit mono PCM in 10 ms chunks. The audio mode is switched to in-communication while the
 * renderer is initialised; VideoDriver.resetAudioMode puts it back to normal.
 */
class CustomAudioDevice(context: Context) : BaseAudioDevice() {

    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val captureSettings = AudioSettings(SAMPLE_RATE, NUM_CHANNELS)
    private val renderSettings = AudioSettings(SAMPLE_RATE, NUM_CHANNELS)

    // One 10 ms chunk of 16-bit mono samples.
    private val samplesPerChunk = SAMPLE_RATE / 100
    private val bytesPerChunk = samplesPerChunk * 2

    private val captureLock = Object()
    private val renderLock = Object()

    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var captureThread: Thread? = null
    private var renderThread: Thread? = null

    @Volatile private var capturing = false
    @Volatile private var rendering = false
    @Volatile private var renderBufferFrames = 0
    @Volatile private var framesWritten = 0L

    @SuppressLint("MissingPermission")
    override fun initCapturer(): Boolean = synchronized(captureLock) {
        if (audioRecord != null) return true
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minSize == AudioRecord.ERROR || minSize == AudioRecord.ERROR_BAD_VALUE) return false
        return try {
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minSize * 2, bytesPerChunk * 4)
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                false
            } else {
                audioRecord = record
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    override fun startCapturer(): Boolean = synchronized(captureLock) {
        val record = audioRecord ?: return false
        if (capturing) return true
        return try {
            record.startRecording()
            capturing = true
            captureThread = Thread({ captureLoop(record) }, "VideoAudioCapture").apply { start() }
            true
        } catch (e: Exception) {
            capturing = false
            false
        }
    }

    override fun stopCapturer(): Boolean {
        val thread: Thread?
        synchronized(captureLock) {
            capturing = false
            thread = captureThread
            captureThread = null
        }
        joinQuietly(thread)
        synchronized(captureLock) {
            try {
                audioRecord?.stop()
            } catch (ignore: IllegalStateException) {
            }
        }
        return true
    }

    override fun destroyCapturer(): Boolean {
        stopCapturer()
        synchronized(captureLock) {
            audioRecord?.release()
            audioRecord = null
        }
        return true
    }

    override fun initRenderer(): Boolean = synchronized(renderLock) {
        if (audioTrack != null) return true
        val minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minSize == AudioTrack.ERROR || minSize == AudioTrack.ERROR_BAD_VALUE) return false
        return try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            val bufferSize = maxOf(minSize * 2, bytesPerChunk * 4)
            @Suppress("DEPRECATION")
            val track = AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM
            )
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                track.release()
                false
            } else {
                renderBufferFrames = bufferSize / 2
                audioTrack = track
                applyOutputMode(outputMode)
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    override fun startRenderer(): Boolean = synchronized(renderLock) {
        val track = audioTrack ?: return false
        if (rendering) return true
        return try {
            framesWritten = 0L
            track.play()
            rendering = true
            renderThread = Thread({ renderLoop(track) }, "VideoAudioRender").apply { start() }
            true
        } catch (e: Exception) {
            rendering = false
            false
        }
    }

    override fun stopRenderer(): Boolean {
        val thread: Thread?
        synchronized(renderLock) {
            rendering = false
            thread = renderThread
            renderThread = null
        }
        joinQuietly(thread)
        synchronized(renderLock) {
            try {
                audioTrack?.pause()
                audioTrack?.flush()
            } catch (ignore: IllegalStateException) {
            }
        }
        return true
    }

    override fun destroyRenderer(): Boolean {
        stopRenderer()
        synchronized(renderLock) {
            audioTrack?.release()
            audioTrack = null
        }
        return true
    }

    /** The capture side hands over each 10 ms chunk as soon as it is read. */
    override fun getEstimatedCaptureDelay(): Int = 10

    /** Milliseconds of audio written to the track that it has not played yet. */
    override fun getEstimatedRenderDelay(): Int {
        val track = audioTrack ?: return 0
        if (!rendering) return 0
        val pending = try {
            framesWritten - (track.playbackHeadPosition.toLong() and 0xFFFFFFFFL)
        } catch (e: IllegalStateException) {
            0L
        }
        return (pending.coerceIn(0L, renderBufferFrames.toLong()) * 1000L / SAMPLE_RATE).toInt()
    }

    override fun getCaptureSettings(): AudioSettings = captureSettings

    override fun getRenderSettings(): AudioSettings = renderSettings

    override fun setOutputMode(mode: OutputMode): Boolean {
        val result = super.setOutputMode(mode)
        applyOutputMode(mode)
        return result
    }

    /** Audio keeps flowing while the app is in the background, so a pause changes nothing. */
    override fun onPause() {
    }

    /** Another app may have changed the route while paused, so the chosen output is set again. */
    override fun onResume() {
        if (audioTrack != null) applyOutputMode(outputMode)
    }

    private fun applyOutputMode(mode: OutputMode?) {
        try {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = mode != OutputMode.Handset
        } catch (ignore: Exception) {
        }
    }

    private fun captureLoop(record: AudioRecord) {
        val buffer = ByteBuffer.allocateDirect(bytesPerChunk)
        while (capturing) {
            buffer.clear()
            val read = record.read(buffer, bytesPerChunk)
            if (read <= 0) {
                // An error code (stopped recorder, dead object) ends nothing here: the flag decides.
                Thread.sleep(5)
                continue
            }
            audioBus?.writeCaptureData(buffer, read / 2)
        }
    }

    private fun renderLoop(track: AudioTrack) {
        val buffer = ByteBuffer.allocateDirect(bytesPerChunk)
        val bytes = ByteArray(bytesPerChunk)
        while (rendering) {
            buffer.clear()
            val samples = audioBus?.readRenderData(buffer, samplesPerChunk) ?: 0
            // With nothing from the SDK a chunk of silence keeps the track fed.
            val count = if (samples > 0) samples * 2 else bytesPerChunk
            if (samples > 0) {
                buffer.rewind()
                buffer.get(bytes, 0, count)
            } else {
                java.util.Arrays.fill(bytes, 0.toByte())
            }
            val written = track.write(bytes, 0, count)
            if (written > 0) framesWritten += written / 2
        }
    }

    private fun joinQuietly(thread: Thread?) {
        if (thread == null || thread === Thread.currentThread()) return
        try {
            thread.join(500)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private companion object {
        const val SAMPLE_RATE = 44100
        const val NUM_CHANNELS = 1
    }
}
