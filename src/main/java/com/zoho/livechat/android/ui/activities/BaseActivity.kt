package com.zoho.livechat.android.ui.activities

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import capture.CapturedImageHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.ImageUtils

/** The base of the live chat's screens: taking a picture with the camera app for the chat. */
open class BaseActivity : AppCompatActivity() {

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        CapturedImageHolder.isImageCaptured = saved
        if (!saved) CapturedImageHolder.imageFile = null
    }

    /** Opens the camera app, which writes the picture into a new file of the chat's folder. */
    open fun launchCameraInternal() {
        val file = ImageUtils.getFileFromDisk("photo_" + System.currentTimeMillis() + ".jpg")
        CapturedImageHolder.imageFile = file
        CapturedImageHolder.isImageCaptured = false
        val uri = FileProvider.getUriForFile(this, "$packageName.siqfileprovider", file)
        takePicture.launch(uri)
    }

    /** Tells the visitor that the camera permission is needed; [openSettings] offers the app's settings. */
    open fun showCameraPermissionAlert(openSettings: Boolean) {
        val builder = AlertDialog.Builder(this)
            .setMessage(R.string.mobilisten_permission_camera_denied)
            .setNegativeButton(android.R.string.cancel, null)
        if (openSettings) {
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
        }
        builder.show()
    }
}
