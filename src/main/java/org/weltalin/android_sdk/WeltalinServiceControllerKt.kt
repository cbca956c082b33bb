package org.weltalin.android_sdk

/**
 * Matches the true default of disableForwardAndroidLocation in WeltalinServiceController.
 */
private const val DEFAULT_DISABLE_FORWARD_ANDROID_LOC = true
