/*
 * Puts camera and gallery access for an image field behind runtime permissions. The public check
 * methods return true when access is already granted. Otherwise they request it through
 * CameraLauncher and return false, and the launcher's callback re-enters a private handler. That
 * handler opens the camera or gallery if access now exists, shows a rationale dialog whose button
 * asks again, or offers the app-settings screen when the system will no longer show its prompt.
 * Which media permission names are used depends on the API level.
 */
package app.forms

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.form.fields.CameraLauncher
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.ImageFieldView
import util2.StringResolver

class PermissionHelper(
    private val context: Context,
    private val resultLauncher: CameraLauncher,
    private val dynamicFieldCaptureImage : ImageFieldView
) {

    /**
     * Opens the system details screen for the package named in the URI, so the user can grant
     * permissions by hand; the empty lambda means nothing runs when the user comes back.
     */
    private fun openAppSettings() {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            addCategory(Intent.CATEGORY_DEFAULT)
            data = Uri.fromParts("package", "com.calvelia.nfresponder.apis", null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        resultLauncher.launchActivity({}, intent)
    }

    /**
     * Picks names by API level. On 34 and above it returns three names, including partial photo
     * selection. On 33 it returns the image and video pair. Below 33 it returns the single legacy
     * storage read permission.
     */
    private fun mediaPermissions(): Array<String> {
        val permissions = mutableListOf<String>()

        // Check API 34+ (Android 14)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO)
            permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        }
        // Check API 33 (Android 13)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO)
        }
        // Below API 33
        else {
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        return permissions.toTypedArray()
    }

    /**
     * Runs as the callback after a camera request and rechecks the live state instead of trusting
     * the result. If granted, it opens the camera. If the system would show a rationale, the
     * dialog's positive button requests again and re-enters this method, looping until access is
     * granted or the user cancels. Otherwise the system prompt will not appear, so the dialog
     * sends the user to settings. Cancel just closes the dialog in both cases.
     */
    private fun requestCameraPermission(view: View) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            dynamicFieldCaptureImage.openCamera(view)
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                resultLauncher.activity,
                Manifest.permission.CAMERA
            )
        ) {
            AlertDialog.Builder(context)
                .setTitle(StringResolver.resolve(context, R.string.cameraPermissionProminentTitle))
                .setMessage(StringResolver.resolve(context, R.string.formCameraPermissionProminentMessage))
                .setPositiveButton(StringResolver.resolve(context, R.string.fixIt)) { dialog, which ->
                    resultLauncher.requestPermission(
                        { requestCameraPermission(view) },
                        Manifest.permission.CAMERA
                    )
                }
                .setNegativeButton(StringResolver.resolve(context, R.string.cancel)) { dialog, which ->
                    return@setNegativeButton
                }
                .create().show()
        } else {
            AlertDialog.Builder(context)
                .setTitle(StringResolver.resolve(context, R.string.cameraPermissionProminentTitle))
                .setMessage(StringResolver.resolve(context, R.string.formCameraPermissionProminentMessage))
                .setPositiveButton(StringResolver.resolve(context, R.string.fixIt)) { dialog, which ->
                    openAppSettings()
                }
                .setNegativeButton(StringResolver.resolve(context, R.string.cancel)) { dialog, which ->
                    return@setNegativeButton
                }
                .create().show()
        }
    }

    /**
     * The map's keys are the names that were requested, and its Boolean values are ignored. Each
     * key is checked again against the live permission state.
     */
    private fun requestMediaPermissions(permissions: Map<String, Boolean>, view: View) {
        // Access also counts when only partial selection is granted on API 34 and above. For
        // example, if the user picks "select photos", READ_MEDIA_IMAGES is denied but
        // READ_MEDIA_VISUAL_USER_SELECTED is granted, so the gallery still opens.
        val hasMediaPermission = permissions.all { (key, _) ->
            ContextCompat.checkSelfPermission(
                context,
                key
            ) == PackageManager.PERMISSION_GRANTED
        } || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            ) == PackageManager.PERMISSION_GRANTED)

        // The rationale dialog is shown only when every key would show a rationale. If even one
        // key would not, the code falls through to the settings dialog. The re-request callback
        // passes the same map again, and its keys are rechecked at that point.
        if (hasMediaPermission) {
            dynamicFieldCaptureImage.openGallery(view)
        } else if (permissions.all { (key, _) ->
                ActivityCompat.shouldShowRequestPermissionRationale(
                    resultLauncher.activity,
                    key
                )
            }) {
            // Every missing permission can still be asked for again
            AlertDialog.Builder(context)
                .setTitle(StringResolver.resolve(context, R.string.mediaPermissionProminentTitle))
                .setMessage(
                    StringResolver.resolve(context, R.string.formGalleryPermissionProminentMessage)
                )
                .setPositiveButton(StringResolver.resolve(context, R.string.fixIt)) { dialog, which ->
                    resultLauncher.requestPermissions(
                        { requestMediaPermissions(permissions, view) },
                        mediaPermissions()
                    )
                }
                .setNegativeButton(StringResolver.resolve(context, R.string.cancel)) { dialog, which ->
                    return@setNegativeButton
                }
                .create().show()
        } else {
            // Some permission was permanently denied, only the app settings can grant it
            AlertDialog.Builder(context)
                .setTitle(StringResolver.resolve(context, R.string.mediaPermissionProminentTitle))
                .setMessage(
                    StringResolver.resolve(context, R.string.formGalleryPermissionProminentMessage)
                )
                .setPositiveButton(StringResolver.resolve(context, R.string.fixIt)) { dialog, which ->
                    openAppSettings()
                }
                .setNegativeButton(StringResolver.resolve(context, R.string.cancel)) { dialog, which ->
                    return@setNegativeButton
                }
                .create().show()
        }
    }

    /**
     * A false return tells the caller not to go on yet. The camera opens later from the request
     * callback if the user grants access.
     */
    fun checkCameraPermission(view: View): Boolean {
        return if (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            resultLauncher.requestPermission({ requestCameraPermission(view) }, Manifest.permission.CAMERA)
            false
        }
    }

    /**
     * This check requires every name in the list, so partial selection alone returns false here
     * and triggers a request. For example, on API 34 with only READ_MEDIA_VISUAL_USER_SELECTED
     * granted, the callback's handler accepts partial access and opens the gallery.
     */
    fun checkMediaPermissions(view: View): Boolean {
        val hasMediaPermission = mediaPermissions().all {
            ContextCompat.checkSelfPermission(
                context,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
        return if (hasMediaPermission) {
            true
        } else {
            // The callback hands the launcher's result map to requestMediaPermissions, which makes
            // the final decision.
            resultLauncher.requestPermissions({
                requestMediaPermissions(
                    it,
                    view
                )
            }, mediaPermissions())
            false
        }

    }

}
