/*
 * Maps camera choices for switching and for the old Camera API's facing constants. OTHER switches
 * to FRONT and, like REAR, maps to the back-facing constant.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller

import android.hardware.Camera

enum class CameraId {
    OTHER, FRONT, REAR;

    companion object {
        fun opposite(cameraId: CameraId): CameraId {
            return when (cameraId) {
                FRONT -> REAR
                REAR -> FRONT
                else -> FRONT
            }
        }

        fun facingIndex(cameraId: CameraId): Int {
            return when (cameraId) {
                FRONT -> Camera.CameraInfo.CAMERA_FACING_FRONT
                else -> Camera.CameraInfo.CAMERA_FACING_BACK
            }
        }
    }
}
