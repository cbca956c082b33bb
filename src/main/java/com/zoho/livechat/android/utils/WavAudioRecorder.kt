package com.zoho.livechat.android.utils

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile

/**
 * Records the microphone into a WAV file (16-bit mono PCM at 16 kHz) for a voice message. A recording marked
 * [isCancelled] is deleted when it stops.
 */
class WavAudioRecorder(private val file: File) {

    @Volatile
    var isCancelled: Boolean = false

    @Volatile
    private var isRecording = false
    private var recorder: AudioRecord? = null
    private var thread: Thread? = null

    /** Starts recording; the app must hold the RECORD_AUDIO permission. */
    @SuppressLint("MissingPermission")
    fun start() {
        if (isRecording) return
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        recorder = audioRecord
        isRecording = true
        isCancelled = false
        audioRecord.startRecording()
        thread = Thread {
            RandomAccessFile(file, "rw").use { out ->
                out.setLength(0)
                out.write(ByteArray(HEADER_SIZE))
                val buffer = ByteArray(bufferSize)
                var dataSize = 0L
                while (isRecording) {
                    val read = audioRecord.read(buffer, 0, buffer.size)
                    if (read > 0) {
                        out.write(buffer, 0, read)
                        dataSize += read
                    }
                }
                writeHeader(out, dataSize)
            }
        }.also { it.start() }
    }

    /** Stops recording: the finished file, or null when the recording was cancelled. */
    fun stop(): File? {
        if (!isRecording) return if (isCancelled) null else file
        isRecording = false
        recorder?.run {
            stop()
            release()
        }
        recorder = null
        thread?.join()
        thread = null
        if (isCancelled) {
            file.delete()
            return null
        }
        return file
    }

    private fun writeHeader(out: RandomAccessFile, dataSize: Long) {
        val byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8
        out.seek(0)
        out.writeBytes("RIFF")
        out.writeInt(Integer.reverseBytes((36 + dataSize).toInt()))
        out.writeBytes("WAVE")
        out.writeBytes("fmt ")
        out.writeInt(Integer.reverseBytes(16))
        out.writeShort(java.lang.Short.reverseBytes(1).toInt())
        out.writeShort(java.lang.Short.reverseBytes(CHANNELS.toShort()).toInt())
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE))
        out.writeInt(Integer.reverseBytes(byteRate))
        out.writeShort(java.lang.Short.reverseBytes((CHANNELS * BITS_PER_SAMPLE / 8).toShort()).toInt())
        out.writeShort(java.lang.Short.reverseBytes(BITS_PER_SAMPLE.toShort()).toInt())
        out.writeBytes("data")
        out.writeInt(Integer.reverseBytes(dataSize.toInt()))
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val CHANNELS = 1
        const val BITS_PER_SAMPLE = 16
        const val HEADER_SIZE = 44
    }
}
