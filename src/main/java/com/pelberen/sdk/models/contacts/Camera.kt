/*
 * Camera contact whose init sets its type to camera; its street address and camera type are fixed.
 */
package com.pelberen.sdk.models.contacts

import com.pelberen.sdk.models.CameraType

class Camera : Contact() {
    val streetAddress = ""
    val cameraType: CameraType = CameraType.VOIP
    var city = ""

    init {
        type = ContactType.camera
    }
}
