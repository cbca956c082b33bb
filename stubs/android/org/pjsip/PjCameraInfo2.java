// Stand-in for the native pjsua2 SIP library's Android camera helper (org.pjsip), which no registry serves.
package org.pjsip;

import android.hardware.camera2.CameraManager;

/**
 * Holds the camera manager that the video capture device enumerates cameras with.
 */
public class PjCameraInfo2 {
    private static CameraManager cameraManager;

    public static void SetCameraManager(CameraManager manager) {
        cameraManager = manager;
    }

    public static CameraManager getCameraManager() {
        return cameraManager;
    }
}
