/* STAND-IN, NOT THE REAL LIBRARY: org.webrtc.AudioTrack (see MediaStreamTrack); made by the stand-in factory. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
