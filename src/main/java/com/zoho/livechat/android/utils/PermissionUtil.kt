package com.zoho.livechat.android.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import appstate.ApplicationManager

/** Asks the visitor for the camera, microphone and storage permissions the chat needs. */
object PermissionUtil {

    private const val PREFS = "siq_permissions"

    /** Explains why [message]'s permission is needed, then asks for it with [requestCode]. */
    @JvmStatic
    fun showPermissionDialog(activity: Activity?, requestCode: Int, message: String?): AlertDialog {
        val context = activity ?: throw IllegalStateException("No activity to ask for a permission")
        val permission = permissionFor(requestCode)
        return AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ActivityCompat.requestPermissions(context, arrayOf(permission), requestCode)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** For a permission the visitor refused for good: explains it and opens the app's settings. */
    @JvmStatic
    fun showPermissionSettingsDialog(activity: Activity?, requestCode: Int, message: String?): AlertDialog? {
        activity ?: return null
        return AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                activity.startActivity(intent)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Whether Android asks to explain [permission] before asking for it again. */
    @JvmStatic
    fun shouldShowRationale(permission: String): Boolean {
        val activity = ApplicationManager.getCurrentActivity() ?: return false
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /** The permission may be asked for in a dialog unless the visitor refused it without a rationale. */
    @JvmStatic
    fun shouldShowPermissionDialog(permission: String): Boolean {
        val deniedBefore = ApplicationManager.getContext()?.getSharedPreferences(PREFS, 0)?.getBoolean(permission, false) ?: false
        return !deniedBefore || shouldShowRationale(permission)
    }

    /** Records that the visitor refused [permission]. */
    @JvmStatic
    fun handlePermissionDenied(permission: String) {
        ApplicationManager.getContext()?.getSharedPreferences(PREFS, 0)?.edit()?.putBoolean(permission, true)?.apply()
    }

    private fun permissionFor(requestCode: Int): String = when (requestCode) {
        301, 302 -> android.Manifest.permission.CAMERA
        305 -> android.Manifest.permission.RECORD_AUDIO
        else -> android.Manifest.permission.READ_EXTERNAL_STORAGE
    }
}
