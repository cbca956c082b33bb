/*
 * Catalogues the permission prompts the app can show, each pairing a title string, a message
 * string, an icon drawable and a grant-button label string. All four are held as Android resource
 * ids. Callers pick a constant and resolve the ids through the resource system; no entry carries
 * text or images itself, so wording changes belong in the resources, not here.
 */
package com.calvelia.nfresponder.apis.features.permissions.model

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.R

/**
 * Constructor order is title, message, icon, granted; since all four are Int, swapping two ids
 * still compiles and only shows up at runtime as the wrong resource.
 */
enum class PermissionEntry(
    @SerializedName("title")
    val title: Int,
    @SerializedName("message")
    val message: Int,
    @SerializedName("icon")
    val icon: Int,
    @SerializedName("message")
    val granted: Int
) {
    CAMERA(
        R.string.cameraPermissionProminentTitle,
        R.string.cameraPermissionProminentMessage,
        R.drawable.ic_camera_permission,
        R.string.allowWhileUsingPermission
    ),
    MEDIA(
        R.string.mediaPermissionProminentTitle,
        R.string.mediaPermissionProminentMessage,
        R.drawable.ic_external_storage_permission,
        R.string.allowPermission
    ),
    MICROPHONE(
        R.string.audioPermissionProminentTitle,
        R.string.audioPermissionProminentMessage,
        R.drawable.ic_microphone_permission,
        R.string.allowWhileUsingPermission
    ),
    BLUETOOTH(
        R.string.bluetoothPermissionProminentTitle,
        R.string.bluetoothPermissionProminentMessage,
        R.drawable.ic_bluetooth_permission,
        R.string.allowPermission
    ),
    PHONE_CALLS(
        R.string.callsPermissionProminentTitle,
        R.string.callsPermissionProminentMessage,
        R.drawable.ic_call_permission,
        R.string.allowPermission
    ),
    NOTIFICATIONS(
        R.string.notificationsPermissionProminentTitle,
        R.string.notificationsPermissionProminentMessage,
        R.drawable.ic_notification_permission,
        R.string.showNotifications),
    /**
     * Foreground and background location are separate entries: foreground uses the while-using
     * grant label, background the all-the-time label.
     */
    FOREGROUND_LOCATION(
        R.string.locationInTheForegroundTitle,
        R.string.prominentLocationWarningForeground,
        R.drawable.ic_foreground_location_permission,
        R.string.allowWhileUsingPermission
    ),
    BACKGROUND_LOCATION(
        R.string.locationInTheBackgroundTitle,
        R.string.prominentLocationWarningBackground,
        R.drawable.ic_background_location_permission,
        R.string.allowAllTheTime
    ),
    /**
     * This entry and DISABLE_BATTERY_OPTIMIZATION are the only ones whose icon is a literal id
     * rather than an R.drawable reference from the app.
     */
    LOCATION_SERVICES(
        R.string.enableLocationTitle,
        R.string.enableLocationMessage,
        // Android framework drawable resource id
        17301575,
        R.string.enableLocationButton
    ),
    DISABLE_BATTERY_OPTIMIZATION(
        R.string.disableBatteryOptimizationTitle,
        R.string.disableBatteryOptimizationMessage,
        // Android framework drawable resource id
        17301536,
        R.string.enableLocationButton
    ),
    ACTIVITY_RECOGNITION(
        R.string.physical_activity,
        R.string.physical_activity_message,
        R.drawable.in_activity_recognition,
        R.string.allowPermission
    );
}
