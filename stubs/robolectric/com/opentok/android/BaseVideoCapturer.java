/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.BaseVideoCapturer of the OpenTok SDK (native underneath), the
 * base of an app's own camera capturer. On the tests' class path only, ahead of the library; it holds only what the
 * app's camera.CameraCapturer extends and calls. The frames it is given are not encoded or sent.
 */
package com.opentok.android;

public abstract class BaseVideoCapturer {

    public static class CaptureSettings {
        public int format;
        public int width;
        public int height;
        public int fps;
        public int expectedDelay;
    }

    public abstract void init();
    public abstract int startCapture();
    public abstract int stopCapture();
    public abstract void destroy();
    public abstract boolean isCaptureStarted();
    public abstract CaptureSettings getCaptureSettings();
    public abstract void onPause();
    public abstract void onResume();

    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
    }
}
