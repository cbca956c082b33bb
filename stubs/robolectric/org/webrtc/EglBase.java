/*
 * STAND-IN, NOT THE REAL LIBRARY: org.webrtc.EglBase of io.github.webrtc-sdk:android, whose EGL context
 * needs a GPU and the native EGL that Robolectric's device lacks. On the tests' class path only, ahead of
 * the library; it holds only what the app calls: create() and the context it hands to the renderer, the
 * codec factories and the capture helper.
 */
package org.webrtc;

public interface EglBase {

    /** A rendering context that the other parts share (here no EGL context: 0). */
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        Context context = () -> 0L;
        return () -> context;
    }

    Context getEglBaseContext();
}
