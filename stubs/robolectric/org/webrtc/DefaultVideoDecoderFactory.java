/*
 * STAND-IN, NOT THE REAL LIBRARY: org.webrtc.DefaultVideoDecoderFactory of io.github.webrtc-sdk:android,
 * whose software decoders are native. On the tests' class path only, ahead of the library; the app only
 * constructs it (its stream is send-only), so it builds no decoder.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }
}
