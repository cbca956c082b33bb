/*
 * STAND-IN, NOT THE REAL LIBRARY: org.webrtc.SurfaceViewRenderer of io.github.webrtc-sdk:android, which
 * draws the frames of a video track with OpenGL. The renderer is not rebuilt: a plain view that takes the
 * frames it is given and draws nothing. On the tests' class path only, ahead of the library; it holds only
 * the members the app calls.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (initialized) throw new IllegalStateException("Already initialized");
        initialized = true;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
    }

    public void release() {
        initialized = false;
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
