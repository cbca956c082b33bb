/*
 * STAND-IN, NOT THE REAL LIBRARY: org.webrtc.VideoSource of io.github.webrtc-sdk:android (a native track
 * source). On the tests' class path only, ahead of the library. Its capturer observer hands each captured
 * frame to the sinks of the video tracks made from it, as the native source does.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }
}
