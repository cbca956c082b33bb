/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.Publisher of the OpenTok SDK (native underneath), built with
 * the app's own capturer. On the tests' class path only, ahead of the library; it holds only the members the app
 * calls.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public static class Builder {
        private final Context context;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, capturer);
        }
    }

    public interface CameraListener {
        void onCameraChanged(Publisher publisher, int newCameraId);
        void onCameraError(Publisher publisher, OpentokError error);
    }

    private CameraListener cameraListener;
    private int cameraId;

    Publisher(Context context, BaseVideoCapturer capturer) {
        super(context, capturer);
    }

    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    /** The camera in use changes, and the listener is told its number. */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
        if (cameraListener != null) {
            cameraListener.onCameraChanged(this, cameraId);
        }
    }

    /** The next of the phone's two cameras: back (0) and front (1), numbered as Camera.CameraInfo's facings. */
    public void cycleCamera() {
        setCameraId(1 - cameraId);
    }
}
