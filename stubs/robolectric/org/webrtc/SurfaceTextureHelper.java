/*
 * STAND-IN, NOT THE REAL LIBRARY: org.webrtc.SurfaceTextureHelper of io.github.webrtc-sdk:android (the
 * camera's texture on an EGL thread, which needs a GPU). On the tests' class path only, ahead of the
 * library; a plain helper with the members the app calls: create() and dispose().
 */
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;
    private boolean disposed;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        disposed = true;
    }
}
