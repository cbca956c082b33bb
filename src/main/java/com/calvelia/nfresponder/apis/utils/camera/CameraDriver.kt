/*
 * Runs image capture for requests from the JS bridge: it opens an in-app camera fragment, launches
 * a gallery picker, and shows preview and change-image dialogs. Each outcome is sent as a
 * CaptureResult to the JsPluginRegister under "CaptureReplyAction". Camera results come back
 * through the fragment result key "cameraResults", and gallery results through a launcher
 * registered at construction. Both move file work to an IO coroutine and post the reply on the
 * main dispatcher. The dialogShowing flag is shared by the dialogs and both result handlers, and
 * pendingId carries the request id into gallery replies.
 */
package com.calvelia.nfresponder.apis.utils.camera

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.bitmap.BitmapHelper
import com.calvelia.nfresponder.apis.ui.screens.camera_subapp.CameraFragment
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers.ImageHelper
import com.calvelia.nfresponder.apis.jsbridge.plugins.JsPluginRegister
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util2.StringResolver
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.request.RequestOptions

/**
 * The activity is needed at construction because registerForActivityResult must run before the
 * activity reaches STARTED, so the driver has to be created early in the activity's life.
 */
class CameraDriver(activity: MainActivity) {

    companion object {}

    /**
     * Fallback image URI for handleActivityResult when the result intent has none. It survives
     * recreation through saveState and restoreState under "lastFilename".
     */
    private var lastUri: Uri? = null
    /**
     * Request id stamped onto gallery replies. It is -1 until pickFromGallery or
     * showChangeImageDialog sets it, and it is read later in onPickImageResult.
     */
    var pendingId: Long = -1
        private set

    /**
     * Target size and quality are read only by scaleImageToPath, which runs only when
     * decimateAndReply is asked to decimate.
     */
    private var targetWidth = 0
    private var targetHeight = 0
    private var quality = 0
    private var previewContainerId = 0

    private val galleryLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPickImageResult(activity, result)
        }

    private val resultPending = AtomicBoolean(false)
    /**
     * Set while a preview or change-image dialog is open, so a second call to either returns
     * without showing anything. Dialog listeners and both result handlers clear it.
     */
    private val dialogShowing = AtomicBoolean(false)

    /**
     * Per-request URL cache. When showPreview finds the id here, the cached URL is shown instead
     * of its urlPath argument.
     */
    private val previewUrls = mutableMapOf<Long, String>()

    /**
     * The size and quality setters return the driver for chaining, but setPreviewContainerId
     * returns Unit.
     */
    fun setQuality(quality: Int): CameraDriver = apply { this.quality = quality }
    fun setPreviewContainerId(previewContainerView : Int) { previewContainerId = previewContainerView }
    fun setTargetSize(targetWidth: Int, targetHeight: Int) = apply {
        this.targetWidth = targetWidth
        this.targetHeight = targetHeight
    }

    fun openCameraFragment(activity: AppCompatActivity, requestId: Long) {
        val cameraTag = "RESPONDER"

        // Prefers the last CustomArgsFragment named "RESPONDER" and falls back to any fragment
        // tagged "RESPONDER". If neither exists, nothing opens and no reply is sent.
        val target = activity.supportFragmentManager.getFragments()
            .filterIsInstance<CustomArgsFragment>()
            .lastOrNull { it.name == cameraTag }
            ?: activity.supportFragmentManager.getFragments().find { it.tag == cameraTag }

        target?.let {
            // The host fragment is the lifecycle owner, so results are delivered only while it is
            // at least STARTED. Registering again under "cameraResults" replaces the earlier
            // listener, so the latest requestId wins.
            activity.supportFragmentManager.setFragmentResultListener("cameraResults", it) { requestKey, bundle ->
                onCameraResult(activity, this, requestId, requestKey, bundle)
            }

            // The action bar stays hidden until onCameraResult receives a non-null URI.
            activity.supportActionBar?.hide()
            val cameraFragment: Fragment = CameraFragment()
            val b = Bundle()
            b.putBoolean("isFragment", true)
            cameraFragment.setArguments(b)
            // The camera goes into the host's child container and onto the back stack, so Back
            // pops it.
            it.childFragmentManager.beginTransaction().add(R.id.cameraFragmentContainerLayout, cameraFragment, "cameraFragment").addToBackStack("cameraFragment").commit()

        } ?: return
    }

    @Suppress("UNUSED_PARAMETER")
    fun prepareCapture(activity: AppCompatActivity, requestId: Long) {
    }

    fun saveState(outState: Bundle) {
        outState.putParcelable("lastFilename", lastUri)
    }

    fun restoreState(inState: Bundle?) {
        inState ?: return
        lastUri = inState.getParcelable<Uri>("lastFilename")
    }

    /**
     * Handles only request codes 51712 and 51713 and returns false for any other. A cancelled
     * result gives a null URI and success=false. An OK result uses the intent's data, falling back
     * to lastUri.
     */
    fun handleActivityResult(
        activity: AppCompatActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        val handled = when (requestCode) {
            51712,
            51713 -> {
                resultPending.set(false)
                val uriIn = when {
                    resultCode != Activity.RESULT_OK -> null
                    data != null -> data.data ?: lastUri
                    else -> lastUri
                }
                submitDecimation(uriIn, decimate = false, success = (resultCode == Activity.RESULT_OK))
                true
            }
            else -> false
        }
        return handled
    }

    /**
     * pendingId is set before launch so the reply can carry it. If no app handles ACTION_PICK,
     * only a toast is shown and no reply is sent.
     */
    fun pickFromGallery(activity: AppCompatActivity, requestId: Long) {
        try {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.extras;
            intent.putExtra("id",requestId);
            pendingId = requestId;
            galleryLauncher.launch(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, StringResolver.resolve(activity, R.string.noPhotosGalleryInstalled), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Treats the URI's path as a file path and returns null for a missing or blank path.
     * BitmapHelper derives a sample size from the target size, then compresses at jpegQuality.
     */
    private fun scaleImageToPath(uri: Uri?, targetWidth: Int, targetHeight: Int, jpegQuality: Int): String? {
        val rawPath = uri?.path ?: return null
        if (rawPath.isBlank()) return null

        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val inSample = BitmapHelper.calculateInSampleSize(rawPath, targetWidth, targetHeight)
        return BitmapHelper.compressImage(rawPath, inSample, jpegQuality)
    }

    private fun submitDecimation(uri: Uri?, decimate: Boolean, success: Boolean) {
        // The reply is built inside a JobManager job named "Decimation", not on the caller's
        // stack.
        JobManager.submit(Runnable { decimateAndReply(uri, decimate, this, success) }, "Decimation", null)
    }

    /**
     * Starts from the URI string and replaces it with the scaled path only when decimate is true.
     * A null result falls back to uri.toString(), which for a null URI is the text "null".
     * requestId is never set here, so it stays 0.
     */
    private fun decimateAndReply(uri: Uri?, decimate: Boolean, driver: CameraDriver, success: Boolean) {
        val jsPluginRegister = CallbackRegistry.getInstance().getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister

        var path: String? = uri?.toString()
        if (decimate) {
            path = driver.scaleImageToPath(uri, driver.targetWidth, driver.targetHeight, driver.quality)
        }

        val capture = CaptureResult()
        capture.setResult(path ?: uri.toString(), success)
        jsPluginRegister.call("CaptureReplyAction",capture)

    }

    /**
     * The progress drawable is both the initial image and Glide's placeholder, so a spinner shows
     * until the 400x600 load completes.
     */
    fun showPreview(callingActivity: AppCompatActivity, requestId: Long, urlPath: String) {
        if (dialogShowing.get()) return
        dialogShowing.set(true)

        var cachedUrl: String? = null
        if (previewUrls.containsKey(requestId)) {
            cachedUrl = previewUrls[requestId]
        } else {
            cachedUrl = urlPath
        }

        val roundedCircularProgressDrawable = CircularProgressDrawable(callingActivity)
        roundedCircularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(callingActivity, R.color.tealish))
        roundedCircularProgressDrawable.strokeWidth = 5f
        roundedCircularProgressDrawable.centerRadius = 30f
        roundedCircularProgressDrawable.start()

        val dialogLayout = LayoutInflater.from(callingActivity).inflate(R.layout.image_preview, null, false)
        val imagePreviewView = dialogLayout.findViewById<ImageView>(R.id.imageViewPreview)

        imagePreviewView.setImageDrawable(roundedCircularProgressDrawable)

        val jsPluginRegister = CallbackRegistry.getInstance().getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister
        androidx.appcompat.app.AlertDialog.Builder(callingActivity)
            .setTitle("Preview Image")
            .setView(dialogLayout)
            .setNegativeButton(
                StringResolver.resolve(callingActivity, R.string.ok)) { dialog, _ ->
                dialogShowing.set(false)
                // dismiss() does not trigger the cancel listener, so each way of closing sends
                // exactly one empty, failed reply.
                dialog.dismiss()
                jsPluginRegister.call("CaptureReplyAction", CaptureResult().apply { setResult("", false) })
                }
            .setOnCancelListener { dialog ->
                dialogShowing.set(false)
                jsPluginRegister.call("CaptureReplyAction", CaptureResult().apply { setResult("", false) })
            }
            .create()
            .show()

        val requestOptions = RequestOptions()
            .override(400, 600)

        com.bumptech.glide.Glide.with(callingActivity)
            .load(cachedUrl)
            .apply(requestOptions)
            .placeholder(roundedCircularProgressDrawable)
            .into(imagePreviewView)
    }

    /**
     * pendingId is set before the guard's flag so a later gallery pick carries this request's id.
     */
    fun showChangeImageDialog(context: AppCompatActivity, requestId: Long) {
        if (dialogShowing.get()) return
        pendingId = requestId;

        dialogShowing.set(true)
        val jsPluginRegister = CallbackRegistry.getInstance()
            .getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.dynamic_field_change_image, null)


        val builder = AlertDialog.Builder(context)
            .setView(dialogView)
            .setOnDismissListener {
                // Runs for every close, including the camera and gallery choices, which send no
                // reply from here.
                dialogShowing.set(false)
            }

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        dialogView.findViewById<ImageView>(R.id.changeImageCloseImageView).setOnClickListener { v ->
            dialog.dismiss()
            dialogShowing.set(false)
            // The close button replies with an empty, failed result.
            jsPluginRegister.call("CaptureReplyAction", CaptureResult().apply { setResult("", false) })
        }

        dialogView.findViewById<View>(R.id.changeCameraContainer).setOnClickListener { v ->
            dialog.dismiss()
            // The broadcast is sent before the camera fragment opens. The gallery choice below
            // does the same before pickFromGallery.
            context.sendBroadcast(Intent("SELECT_PHOTO_ACTION"))
            openCameraFragment(context, requestId)
        }

        dialogView.findViewById<View>(R.id.changeGalleryContainer).setOnClickListener { v ->
            dialog.dismiss()
            context.sendBroadcast(Intent("SELECT_PHOTO_ACTION"))
            pickFromGallery(context, requestId)
        }

        dialog.show()
    }

    /**
     * Acts only when the bundle has "cameraResultUri". Without it, the action bar stays hidden and
     * no reply is sent. Uri.EMPTY is passed on as null, which onTakeImageResult reports as
     * cancelled.
     */
    private fun onCameraResult(
        activity: AppCompatActivity,
        driver: CameraDriver,
        requestId: Long,
        requestKey: String,
        bundle: Bundle
    ) {
        val resultUri = bundle.getParcelable<Uri>("cameraResultUri")

        if (resultUri != null) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity.supportActionBar?.show()
            driver.onTakeImageResult(activity, if (resultUri == Uri.EMPTY) null else resultUri, requestId)
        }
    }

    /**
     * On OK with a URI, the IO coroutine copies the image to a local JPEG, makes a rotated
     * thumbnail, and Base64-encodes its bytes. The reply carries the local URI, the original
     * sourceUri and pendingId. OK without a URI sends no reply, and any other result code sends a
     * cancelled reply.
     */
    private fun onPickImageResult(activity: AppCompatActivity, activityResult: ActivityResult) {
        val jsPluginRegister = CallbackRegistry.getInstance().getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister

        if (activityResult.resultCode == Activity.RESULT_OK) {
            val data = activityResult.data
            val selectedImageUri: Uri? = data?.data

            if (selectedImageUri != null){
                val lifecycleOwner = activity
                // Both scopes reuse lifecycleScope's context, including its Job, so the work is
                // cancelled when the activity's lifecycle is destroyed.
                val uiScope = CoroutineScope(lifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.Main)
                val ioScope = CoroutineScope(lifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.IO)

                ioScope.apply {
                    launch {
                        val localUri = ImageHelper.saveJpeg(activity, selectedImageUri!!)
                        val thumbnail = ImageHelper.createRotatedThumbnail(activity, localUri, selectedImageUri!!, false)
                        val bytes = ImageHelper.readFileBytes(activity, thumbnail.toString())
                        val data64 = Base64.encodeToString(bytes, Base64.DEFAULT);

                        val capture = CaptureResult();
                        capture.requestId = pendingId;
                        capture.data = data64;
                        capture.sourceUri = selectedImageUri.toString();
                        capture.setResult(localUri.toString(), true)

                        // The reply is posted back on the main dispatcher.
                        uiScope.launch {
                            jsPluginRegister.call("CaptureReplyAction", capture);
                        }
                    }
                }
            }

        }
        else {
            jsPluginRegister.call("CaptureReplyAction",CaptureResult().apply { isCancelled = true });
        }

        // Cleared at once, before the IO coroutine finishes.
        dialogShowing.set(false)

    }

    /**
     * The requestId comes from openCameraFragment's captured argument, not from pendingId. The
     * Base64 data is compressed from the file named by appendSuffix applied to the URI string.
     */
    private fun onTakeImageResult(activity: AppCompatActivity, uri: Uri?, requestId: Long) {
        val jsPluginRegister = CallbackRegistry.getInstance().getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister

        if (uri != null && uri.path != null) {
            val lifecycleOwner = activity
            val uiScope = CoroutineScope(lifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.Main)
            val ioScope = CoroutineScope(lifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.IO)

            ioScope.apply {
                launch {
                    val thumbnail = ImageHelper.createRotatedThumbnail(activity, uri, uri)
                    val bytes = ImageHelper.compressToBytes(activity, ImageHelper.appendSuffix(uri.toString()))
                    val data64 = Base64.encodeToString(bytes, Base64.DEFAULT);

                    val capture = CaptureResult();
                    capture.requestId = requestId;
                    capture.data = data64;
                    capture.setResult(uri.toString(), true)

                    uiScope.launch {
                        jsPluginRegister.call("CaptureReplyAction",capture);
                    }
                }
            }
        } else {
            // A null URI, or one without a path, is reported as cancelled.
            jsPluginRegister.call("CaptureReplyAction",CaptureResult().apply { isCancelled = true });
        }

        dialogShowing.set(false)
    }

    // Reply payload handed to the JS bridge with "CaptureReplyAction".
    class CaptureResult {
        var data: String? = null
        /**
         * Defaults to 0, so replies that never set it carry 0 rather than a real request id.
         */
        var requestId: Long? = 0L
        var resultUri: String? = null
            /**
             * Settable only through setResult, which also sets isSuccess.
             */
            private set
        var sourceUri: String? = null
        var isSuccess: Boolean? = false
        /**
         * Set only on cancel paths, which leave resultUri null and isSuccess false.
         */
        var isCancelled: Boolean? = false

        fun setResult(resultUri: String?, success: Boolean) {
            this.resultUri = resultUri
            this.isSuccess = success
        }
    }
}
