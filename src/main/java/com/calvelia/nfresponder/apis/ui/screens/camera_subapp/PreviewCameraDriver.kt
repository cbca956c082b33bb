/*
 * Drives a camera preview and still capture through the legacy android.hardware.Camera API,
 * reporting results to a CameraListener. A caller picks a facing with selectCamera, then calls
 * openCamera, which opens the camera at the chosen index. Next come setSurfaceHolder and
 * startPreview, then configurePreview once the surface size is known. configurePreview records the
 * preview aspect ratio that takePicture later uses to filter picture sizes. Captures are written
 * to a file on the camera callback thread, and an atomic flag lets only one run at a time.
 * stopCamera stops the preview and releases the camera.
 */
package com.calvelia.nfresponder.apis.ui.screens.camera_subapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.view.SurfaceHolder
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class PreviewCameraDriver(private val appCompatActivity: CameraListener) {
    enum class CameraFacing {
        Front,
        Back
    }

    private var camera: Camera? = null
    private var surfaceHolder: WeakReference<SurfaceHolder?>? = null
    private var screenRotation = 0
    private var cameraIndex = 0
    /**
     * Queried once, on first use, so the list holds the cameras present at that moment.
     */
    @get:JvmName("cameraInfosValue") private val cameraInfos: List<Camera.CameraInfo> by lazy {
        (0 until Camera.getNumberOfCameras()).map { index ->
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(index, info)
            info
        }
    }

    private fun selectCameraByPredicate(predicate: (Camera.CameraInfo) -> Boolean) {
        // indexOfFirst gives -1 when no camera matches, which is raised to 0, so the first camera
        // is used instead. This must run before openCamera, which opens whatever index is stored
        // here.
        cameraIndex = cameraInfos.indexOfFirst(predicate).coerceAtLeast(0)
    }

    /**
     * Failures from setPreviewDisplay or setDisplayOrientation are only printed; the listener is
     * still notified and the preview still started.
     */
    private fun applyPreviewAndStart() {
        try {
            // The holder is held weakly, so if it was collected or never set, null is passed here.
            camera?.setPreviewDisplay(surfaceHolder?.get())
            camera?.setDisplayOrientation(
                when {
                    // Front cameras are turned a further half turn, e.g. sensor 270 gives (270 +
                    // 180) % 360 = 90.
                    isBackFacing -> sensorOrientation
                    else -> (sensorOrientation + 180) % 360
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        notifyPreviewChanged()
        camera?.startPreview()
    }

    private fun closeCamera() {
        releaseCamera()
    }

    private fun releaseCamera() {
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    private fun hasAutoFocus(): Boolean {
        // Checks support for the focus mode only, not whether it is the current mode; false when
        // no camera is open.
        return camera
            ?.parameters
            ?.supportedFocusModes
            ?.contains(Camera.Parameters.FOCUS_MODE_AUTO) == true
    }

    private fun getCameraInfos(): List<Camera.CameraInfo> = cameraInfos

    private fun capturePicture(x: Int, y: Int, quality: Int, to: File) {
        // Only one capture runs at a time. A call made while a capture is in flight returns
        // without doing anything. The flag is cleared in the picture callback, or here when no
        // capture can start.
        if (!capturing.compareAndSet(false, true)) return
        try {
        val parameters =
            camera?.parameters
        if(parameters!=null) {
            parameters.jpegQuality = quality
            val supportedPictureSizes = parameters.supportedPictureSizes
            val size =
                findBestSize(supportedPictureSizes, x, y, aspectRatio)
            if (size != null) {
                parameters.setPictureSize(size.width, size.height)
                camera?.parameters = parameters
            }
            // If no size matched, the picture is taken at the camera's current picture size.
            camera?.takePicture(
                null, null
            ) { bytes, camera ->
                try {
                    // For example, back sensor 90 with screen 90 gives 180; front sensor 90 with
                    // screen 270 gives -180, which the next line maps to 180.
                    val degrees =
                        if (isBackFacing) sensorOrientation + screenRotation
                        else sensorOrientation - screenRotation
                    val rotate = ((degrees + 360) % 360).let {
                        if (isBackFacing) it
                        else it
                    }
                    // Raw camera bytes are written unchanged when no size was chosen or no
                    // rotation is needed.
                    if (size != null && rotate != 0) {
                        val bitmap =
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                        val matrix =
                            Matrix()
                        matrix.postRotate(rotate.toFloat())

                        val bitmap2 =
                            Bitmap.createBitmap(bitmap, 0, 0, size.width, size.height, matrix, true)

                        BufferedOutputStream(FileOutputStream(to)).use { outputStream ->
                            bitmap2.compress(
                                Bitmap.CompressFormat.JPEG,
                                quality.takeIf { it > 0 } ?: 80,
                                outputStream
                            )

                            outputStream.flush()
                        }
                    } else {
                        BufferedOutputStream(FileOutputStream(to)).use { outputStream ->
                            outputStream.write(bytes)
                            outputStream.flush()
                        }
                    }

                    // The reported length is the size of the camera's JPEG data, not of the
                    // re-encoded file; -1 signals any failure while saving.
                    appCompatActivity.onPictureSaved(to, bytes.size)
                } catch (e: Exception) {
                    appCompatActivity.onPictureSaved(to, -1)
                }
                capturing.set(false)
            }
        } else capturing.set(false)
        } catch (e: Exception) {
            capturing.set(false)
            throw e
        }
    }

    private fun matchesAspectRatio(candidate: Camera.Size, requiredAspectRatio: Float,
                                   tolerance: Double): Boolean =
        requiredAspectRatio.let {
            if(it!=0f && !it.isNaN()){
                if(candidate.let { it.width!=0 && it.height!=0 }){
                    // Compares height/width ratios relatively. Required 0.75 against 1920x1080
                    // gives 0.5625 / 0.75 - 1 = -0.25, rejected at tolerance 0.01; 1600x1200 gives
                    // 0, accepted. A zero or NaN ratio, or a zero-sided candidate, always passes.
                    abs((candidate.height.toFloat()/candidate.width.toFloat())/requiredAspectRatio - 1) < tolerance
                } else true
            } else true
        }

    // Closest size by width/height distance; a NaN ratio disables the aspect ratio filter.
    private fun findBestSize(supportedSizes: List<Camera.Size>, width: Int, height: Int, requiredAspectRatio: Float): Camera.Size? {
        val ignoreAspectRatio = requiredAspectRatio.isNaN()
        return supportedSizes
            .filter { ignoreAspectRatio || matchesAspectRatio(it, requiredAspectRatio, 0.01) }
            .minByOrNull { abs(it.height - height) + abs(it.width - width) }
    }

    /**
     * True from the start of a capture until its callback finishes or it fails to start.
     */
    private val capturing = AtomicBoolean(false)

    var flashMode: FlashMode
        get() = FlashMode.fromValue(camera?.parameters?.flashMode) ?: FlashMode.NEVER
        set(value) {
            // Writes are silently dropped unless a back-facing camera is open.
            if (camera != null && supportsFlash) {
                val params = camera?.parameters
                params?.flashMode = value.value
                camera?.parameters = params
            }
        }

    private var aspectRatio = 1f

    /**
     * Reads the camera info afresh on every access, unlike cameraInfos.
     */
    val sensorOrientation: Int
        get() =
            Camera.CameraInfo().apply {
                Camera.getCameraInfo(cameraIndex, this)
            }.orientation

    private fun notifyPreviewChanged() {
        appCompatActivity.onPreviewChanged()
    }

    private val isBackFacing: Boolean
        get() = getCameraInfos()[cameraIndex].facing == Camera.CameraInfo.CAMERA_FACING_BACK

    val supportsFlash: Boolean
        get() = isBackFacing

    val isOpened: Boolean
        get() = camera != null

    fun configurePreview(width: Int, height: Int) {
        // Does nothing until openCamera has succeeded.
        val camera = camera ?: return
        val parameters = camera.parameters
        // The supported preview size closest to the requested width and height replaces the
        // current one.
        if (parameters != null) {
            val supportedPreviewSizes = parameters.supportedPreviewSizes
            val cameraSize = findBestSize(
                supportedPreviewSizes, width, height, Float.NaN)
            if (cameraSize != null) {
                parameters.setPreviewSize(cameraSize.width, cameraSize.height)
            }
        }

        if (parameters != null) {
            applyFocusMode(parameters)
            val previewSize = parameters.previewSize
            // Stored as height over width, e.g. a 1920x1080 preview gives 0.5625.
            aspectRatio = previewSize.height / previewSize.width.toFloat()
        }

        notifyPreviewChanged()

        // A running preview is stopped first, as a new preview size requires.
        this.camera?.stopPreview()
        this.camera?.parameters = parameters
        this.camera?.startPreview()
    }
    private fun isFrontCamera(info: Camera.CameraInfo): Boolean = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
    private fun isBackCamera(info: Camera.CameraInfo): Boolean = info.facing==Camera.CameraInfo.CAMERA_FACING_BACK
    fun setSurfaceHolder(surfaceHolder: SurfaceHolder?): PreviewCameraDriver {
        // A null argument keeps the previously set holder; the driver is returned for chaining.
        if(surfaceHolder!=null) {
            this.surfaceHolder = WeakReference(surfaceHolder)
        }
        return this
    }
    fun setScreenRotation(screenOrientation: Int){
        this.screenRotation = screenOrientation
    }
    fun startPreview(){
        applyPreviewAndStart()
    }
    fun stopCamera(){
        camera?.stopPreview()
        resetCamera()
    }
    fun takePicture(x: Int, y: Int, quality: Int, to: File){
        System.nanoTime()
        if (hasAutoFocus()) {
            // The capture runs once focusing ends, whether or not focus succeeded.
            camera?.autoFocus { _, _ ->
                capturePicture(x, y, quality, to)
            }
        } else {
            capturePicture(x, y, quality, to)
        }

    }

    private fun applyFocusMode(parameters: Camera.Parameters) {
        val supportedFocusModes = HashSet<String>(parameters.supportedFocusModes)
        // Modes are tried in this order of preference; if none is supported, the focus mode is
        // left unchanged.
        sequenceOf(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_AUTO,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Camera.Parameters.FOCUS_MODE_INFINITY,
            Camera.Parameters.FOCUS_MODE_FIXED
        ).firstOrNull { supportedFocusModes.contains(it) }?.let {
            parameters.focusMode = it
        }
    }

    private fun resetCamera() {
        closeCamera()
        camera?.release()
        camera = null
    }

    /**
     * Any open camera is released first; an exception from Camera.open, such as when the camera is
     * busy, is printed and reported as false.
     */
    fun openCamera(): Boolean = try{
        resetCamera()
        camera = Camera.open(cameraIndex)
        camera!=null
    } catch (e: Exception){
        e.printStackTrace()
        false
    }
    fun selectCamera(type: CameraFacing){
        when(type){
            CameraFacing.Front -> selectCameraByPredicate(this::isFrontCamera)
            CameraFacing.Back -> selectCameraByPredicate(this::isBackCamera)
        }
    }
    interface CameraListener{
        fun onPictureSaved(to: File, length: Int)
        fun onPreviewChanged()
    }
    enum class FlashMode(val value: String) {
        NEVER(Camera.Parameters.FLASH_MODE_OFF),
        AUTO(Camera.Parameters.FLASH_MODE_AUTO),
        ALWAYS(Camera.Parameters.FLASH_MODE_ON),
        TORCH(Camera.Parameters.FLASH_MODE_TORCH);

        companion object {
            /**
             * Maps a Camera.Parameters flash string back to its entry; null, blank or unknown
             * strings give null.
             */
            fun fromValue(value: String?): FlashMode? =
                value?.takeIf { it.isNotBlank() }?.let { s -> values().find { it.value == s } }
        }

    }
    companion object
}
