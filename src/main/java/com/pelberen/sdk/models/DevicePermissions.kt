package com.pelberen.sdk.models

/**
 * The permissions the app holds, as reported to the server by constant name.
 */
class DevicePermissions {
    enum class PermissionState {
        none,
        whileUsing,
        full
    }

    var storage: PermissionState = PermissionState.none
    var mic: PermissionState = PermissionState.none
    var camera: PermissionState = PermissionState.none
    var phoneState: PermissionState = PermissionState.none
    var batteryOptimization: PermissionState = PermissionState.none
    var location: PermissionState = PermissionState.none
}
