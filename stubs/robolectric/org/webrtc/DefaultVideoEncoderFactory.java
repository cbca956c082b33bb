/*
 * STAND-IN, NOT THE REAL LIBRARY: org.webrtc.DefaultVideoEncoderFactory of io.github.webrtc-sdk:android,
 * whose software encoders are native. On the tests' class path only, ahead of the library. It lists the
 * codecs the library's software encoders offer (VP8, and H.264 constrained baseline, plus constrained high
 * when asked for), which the stand-in PeerConnection puts in its offers; it builds no encoder.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        codecs.add(new VideoCodecInfo("VP8", Collections.emptyMap(), Collections.emptyList()));
        if (enableH264HighProfile) codecs.add(new VideoCodecInfo("H264", h264("640c1f"), Collections.emptyList()));
        codecs.add(new VideoCodecInfo("H264", h264("42e01f"), Collections.emptyList()));
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    private static Map<String, String> h264(String profileLevelId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", profileLevelId);
        return params;
    }
}
