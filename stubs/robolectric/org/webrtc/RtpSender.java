/*
 * STAND-IN, NOT THE REAL LIBRARY: org.webrtc.RtpSender of io.github.webrtc-sdk:android (native). On the
 * tests' class path only, ahead of the library. It sends a track of the stand-in PeerConnection; its
 * parameters (one encoding, as the library has for a track without simulcast) are kept as set, and a set
 * is taken only with the transaction id of the last get, as the library checks.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RtpSender {
    private final MediaStreamTrack track;
    private RtpParameters parameters;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(new RtpParameters.Encoding(null, true, MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind()) ? 1.0 : null));
        parameters = new RtpParameters(UUID.randomUUID().toString(), RtpParameters.DegradationPreference.BALANCED, null,
                Collections.emptyList(), encodings, Collections.emptyList());
    }

    public MediaStreamTrack track() {
        return track;
    }

    public synchronized RtpParameters getParameters() {
        parameters = new RtpParameters(UUID.randomUUID().toString(), parameters.degradationPreference, null,
                Collections.emptyList(), parameters.encodings, Collections.emptyList());
        return parameters;
    }

    public synchronized boolean setParameters(RtpParameters sent) {
        if (!parameters.transactionId.equals(sent.transactionId)) return false;
        parameters = sent;
        return true;
    }
}
