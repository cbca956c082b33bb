/*
 * STAND-IN, NOT THE REAL LIBRARY: org.webrtc.MediaStreamTrack of io.github.webrtc-sdk:android (native). On
 * the tests' class path only, ahead of the library, with VideoTrack and AudioTrack.
 */
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        checkTrackNotDisposed();
        return id;
    }

    public String kind() {
        checkTrackNotDisposed();
        return kind;
    }

    public void dispose() {
        checkTrackNotDisposed();
        disposed = true;
    }

    private void checkTrackNotDisposed() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
