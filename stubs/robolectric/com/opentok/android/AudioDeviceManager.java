/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.AudioDeviceManager of com.opentok.android:opentok-android-sdk,
 * a layer over the native opentok-android-sdk-v3, which no registry here serves. On the tests' class path only,
 * ahead of the library; it holds only the members the app calls: the audio device that sessions use.
 */
package com.opentok.android;

public class AudioDeviceManager {
    private static BaseAudioDevice device;

    public static void setAudioDevice(BaseAudioDevice audioDevice) {
        device = audioDevice;
    }

    public static BaseAudioDevice getAudioDevice() {
        return device;
    }
}
