/*
 * STAND-IN, NOT THE REAL LIBRARY: org.webrtc.MediaSource of io.github.webrtc-sdk:android (native). On the
 * tests' class path only, ahead of the library, with VideoSource and AudioSource.
 */
package org.webrtc;

public class MediaSource {
    private boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
