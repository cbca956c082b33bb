/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.BaseAudioDevice of the OpenTok SDK (native underneath), the
 * base of an app's own audio device. On the tests' class path only, ahead of the library; it holds only what the
 * app's CustomAudioDevice extends and calls. Its audio bus sends nothing and has nothing received to play.
 */
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseAudioDevice {

    public enum OutputMode { SpeakerPhone, Handset }

    public static class AudioSettings {
        int sampleRate;
        int numChannels;

        public AudioSettings(int sampleRate, int numChannels) {
            this.sampleRate = sampleRate;
            this.numChannels = numChannels;
        }
    }

    /** Where the device writes the microphone's samples and reads the samples to play. */
    public class AudioBus {
        public void writeCaptureData(ByteBuffer data, int numberOfSamples) {
        }

        public int readRenderData(ByteBuffer data, int numberOfSamples) {
            return 0;
        }
    }

    private final AudioBus audioBus = new AudioBus();
    private OutputMode outputMode = OutputMode.SpeakerPhone;

    public abstract boolean initCapturer();
    public abstract boolean startCapturer();
    public abstract boolean stopCapturer();
    public abstract boolean destroyCapturer();
    public abstract boolean initRenderer();
    public abstract boolean startRenderer();
    public abstract boolean stopRenderer();
    public abstract boolean destroyRenderer();
    public abstract int getEstimatedCaptureDelay();
    public abstract int getEstimatedRenderDelay();
    public abstract AudioSettings getCaptureSettings();
    public abstract AudioSettings getRenderSettings();
    public abstract void onPause();
    public abstract void onResume();

    public boolean setOutputMode(OutputMode mode) {
        outputMode = mode;
        return true;
    }

    public OutputMode getOutputMode() {
        return outputMode;
    }

    public AudioBus getAudioBus() {
        return audioBus;
    }
}
