/*
 * Turns a request code into a follow-up action for the chat fragment: 301 opens a system chooser
 * for any openable file, and 302 takes a picture when camera permission is held or goes to
 * denied-permission handling otherwise.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.utils.PermissionUtil
import extensions.FileUtils

internal suspend fun ChatFragment.handleActivityResult(requestCode: Int) {
    when (requestCode) {
        // File picker request
        301 -> if (FileUtils.isNotNull(activity)) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            try {
                // The result goes to the activity with request code 0, not to this fragment; if no
                // app can handle the chooser, only a toast is shown.
                activity?.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
            }
        }
        // Camera request
        302 -> when {
            FileUtils.isNotNull(activity) && ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> takePicture()
            // This branch runs only without the permission. When no rationale should be shown, the
            // denial handler runs; otherwise nothing happens.
            !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> PermissionUtil.handlePermissionDenied(Manifest.permission.CAMERA)
        }
    }
}
