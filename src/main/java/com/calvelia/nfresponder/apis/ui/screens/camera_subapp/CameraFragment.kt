/*
 * Hosts a camera preview, takes one picture and reports where it was saved. When the view is
 * created, it registers an accelerometer listener, binds the preview surface to a
 * PreviewCameraDriver, opens the chosen camera and wires the shutter, flash and switch buttons.
 * The preview starts only on the first surfaceChanged after each surfaceCreated, and destroying
 * the surface stops the camera. On the shutter, the latest accelerometer angle and the capture
 * settings go to the driver, which calls back onPictureSaved. The fragment then pops itself and
 * calls the quit listener once; if onStop comes first, the listener gets (null, -1) instead.
 */
package com.calvelia.nfresponder.apis.ui.screens.camera_subapp

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.ui.binding.MiniCameraBinding
import com.calvelia.nfresponder.apis.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Camera fragment showing a live preview with a shutter button, flash and camera-switch
 * controls and an optional frame guide overlay; reports the saved picture to a quit listener.
 */
class CameraFragment : Fragment(), PreviewCameraDriver.CameraListener, PreviewCameraView.SurfaceListener {

    /** Defines the camera lens the fragment should open. */
    enum class CameraFacing {
        Front,
        Back
    }

    /**
     * aspectRatio is the width-to-height ratio of the clear window, insetPercent is the share of
     * that window removed from each side, and opacity is the alpha of the whole overlay image.
     */
    data class FrameGuideSpec(
        val aspectRatio: Float,
        val insetPercent: Float,
        val opacity: Float = 0.8f
    )

    private var previewView: PreviewCameraView? = null
    private var driver: PreviewCameraDriver? = null
    /**
     * When null, takePicture names a new file after the current time in milliseconds.
     */
    private var outputFile: File? = null
    /**
     * Receives the saved file and its length, or null and -1 when the fragment stops without a
     * result.
     */
    private var onQuitListener: ((File?, Int) -> Unit)? = null
    private var cameraFacing: CameraFacing = CameraFacing.Back
    private var frameGuide: FrameGuideSpec? = null
    /**
     * Sets the capture size and, in applyCameraSettings, the first preview size, so set it before
     * the view is created.
     */
    private var captureSize: Point = Point(640, 480)
    /**
     * Any value outside 10..100 is replaced by 85 at capture time.
     */
    private var captureQuality: Int = 85
    private var orientationListener: OrientationListener? = null
    private var flashButton: ImageButton? = null
    private var switchCameraButton: ImageButton? = null
    private val flashIcons: MutableMap<PreviewCameraDriver.FlashMode, Int> =
        EnumMap(PreviewCameraDriver.FlashMode::class.java)
    private var binding: MiniCameraBinding? = null

    /**
     * Makes sure the preview is configured and started once per surface, even though
     * surfaceChanged can fire many times.
     */
    private val surfaceReady = AtomicBoolean(false)

    /**
     * Throws if used outside the span from onCreateView to onDestroyView.
     */
    private val safeBinding
        get() = binding!!

    /**
     * Picks one of four screen angles from the gravity on the device's x and y axes. It holds
     * ORIENTATION_UNKNOWN until the first event arrives.
     */
    private class OrientationListener : SensorEventListener {
        var orientation: Int = OrientationEventListener.ORIENTATION_UNKNOWN
            private set

        override fun onSensorChanged(event: SensorEvent) {
            val tx = event.values[0]
            val ty = event.values[1]
            // Whichever axis carries more gravity wins, and a tie goes to the y branch. For
            // example, x=9.5, y=1 gives -90, and x=0.5, y=9.7 gives 0.
            orientation = if (abs(ty) < abs(tx)) {
                if (tx > 0) -90 else 90
            } else {
                if (ty > 0) 0 else 180
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    init {
        // Every mode the button can reach needs an icon here, or updateMiniControls resets the
        // mode to AUTO.
        flashIcons.apply {
            this[PreviewCameraDriver.FlashMode.AUTO] = R.drawable.ic_flash_auto_black_24dp
            this[PreviewCameraDriver.FlashMode.NEVER] = R.drawable.ic_flash_off_black_24dp
            this[PreviewCameraDriver.FlashMode.ALWAYS] = R.drawable.ic_flash_on_black_24dp
            this[PreviewCameraDriver.FlashMode.TORCH] = R.drawable.ic_highlight_black_24dp
        }
    }

    // region Configuration API ----------------------------------------------------------------

    fun setCameraFacing(facing: CameraFacing): CameraFragment {
        cameraFacing = facing
        return this
    }

    fun setFrameGuide(frameGuide: FrameGuideSpec): CameraFragment {
        this.frameGuide = frameGuide
        return this
    }

    /**
     * A null argument is ignored, so a file set earlier stays in place.
     */
    fun setOutputFile(outputMediaFile: File?): CameraFragment {
        if (outputMediaFile != null) {
            outputFile = outputMediaFile
        }
        return this
    }

    fun setCaptureSize(captureSize: Point): CameraFragment {
        this.captureSize = captureSize
        return this
    }

    fun setCaptureQuality(captureQuality: Int): CameraFragment {
        this.captureQuality = captureQuality
        return this
    }

    fun setOnQuitListener(onQuitListener: (File?, Int) -> Unit): CameraFragment {
        this.onQuitListener = onQuitListener
        return this
    }

    // endregion -------------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.camera_window, container, false)
        binding = MiniCameraBinding.bind(root)
        root.setBackgroundColor(Color.BLACK)
        // Registered early so an angle is likely known by the first shutter press.
        orientationListener = registerOrientationSensor()
        previewView = root.findViewById<PreviewCameraView>(R.id.previewCameraView)?.apply { listener = this@CameraFragment }
        // The holder may still have no surface here; surfaceCreated and surfaceChanged set it
        // again.
        driver = PreviewCameraDriver(this@CameraFragment).setSurfaceHolder(previewView?.holder)
        applyCameraSettings()
        // Wires the buttons only if the driver already reports the camera open; otherwise
        // surfaceChanged tries again.
        updateMiniControls(root)
        // AUTO is set only when the device reports a flash, so the driver's own default is kept on
        // devices without one.
        val hasFlash = activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ?: false
        if (hasFlash) {
            driver?.flashMode = PreviewCameraDriver.FlashMode.AUTO
        }
        safeBinding.miniCameraCapture.setOnClickListener { onShutterClick(it) }
        // Redraws the guide on every layout change, so the window follows size and rotation
        // changes.
        root.addOnLayoutChangeListener { view, left, top, right, bottom, _, _, _, _ ->
            showFrameOverlay(view, left, top, right, bottom)
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        driver?.stopCamera()
        flashButton = null
        switchCameraButton = null
        // The return leaves onDestroyView entirely when no sensor manager can be reached.
        orientationListener?.let { listener ->
            val manager = (activity?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager) ?: return
            manager.unregisterListener(listener)
        }
        binding = null
        driver = null
    }

    override fun onStop() {
        super.onStop()
        // Because invokeQuitListener clears the listener, this does nothing after a result was
        // already delivered.
        invokeQuitListener(null, -1)
    }

    private fun showFrameOverlay(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val guide = frameGuide ?: return
        // Layout bounds are exclusive, so the +1 makes the bitmap one pixel larger than the view
        // in each direction.
        val width = abs(right - left) + 1
        val height = abs(bottom - top) + 1
        val targetRect = computeGuideRect(
            width.toFloat(),
            height.toFloat(),
            guide.aspectRatio,
            guide.insetPercent / 100f
        )

        // The bitmap is painted black and the guide rectangle is cleared to transparent with
        // CLEAR, so the preview shows only through the window; opacity then dims the black
        // surround.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        val paint = Paint().apply {
            color = Color.TRANSPARENT
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        canvas.drawRect(targetRect, paint)

        // Posted as a coroutine rather than set inside the layout callback; binding may be gone by
        // then, hence the null-safe access.
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.miniCameraOverlayFrame?.apply {
                visibility = View.VISIBLE
                setImageBitmap(bitmap)
                alpha = guide.opacity
            }
        }
    }

    /**
     * Returns the largest rectangle of the given ratio that fits the view, shrunk by inset on each
     * side and centred. Because height / height is 1, the scale is never below 1. For example,
     * width=1080, height=1920, ratio=0.75 and inset=0.1 give w=1440, scale=1.333 and a 1080x1440
     * box. Insetting by 108 and 144, then shifting down 240, gives (108, 384, 972, 1536).
     */
    private fun computeGuideRect(width: Float, height: Float, ratio: Float, inset: Float): RectF {
        val w = ratio * height
        val scale = maxOf(w / width, height / height)
        val scaledWidth = w / scale
        val scaledHeight = height / scale
        val overlay = RectF(0f, 0f, scaledWidth, scaledHeight)
        overlay.inset(overlay.width() * inset, overlay.height() * inset)
        overlay.offset((width - scaledWidth) / 2f, (height - scaledHeight) / 2f)
        return overlay
    }

    private fun onShutterClick(@Suppress("UNUSED_PARAMETER") view: View) {
        takePicture()
    }

    private fun takePicture() {
        // If there is no external pictures directory, no picture is taken, even when outputFile is
        // set.
        activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { parent ->
            driver?.setScreenRotation(orientationListener?.orientation ?: 0)
            val width = captureSize.x
            val height = captureSize.y
            // For example, 5 or 150 becomes 85, and 10 stays 10.
            val quality = captureQuality.takeIf { it in 10..100 } ?: 85
            val target = outputFile ?: File(parent, "${System.currentTimeMillis()}.jpg")
            driver?.takePicture(width, height, quality, target)
        }
    }

    override fun onPictureSaved(result: File, length: Int) {
        // Moved to the UI thread because finishing pops the back stack; with no activity, the
        // result is dropped.
        activity?.runOnUiThread {
            finishWithResult(result, length)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Only the first change after surfaceCreated configures and starts the preview, using the
        // surface's size; later size changes are ignored.
        if (surfaceReady.compareAndSet(false, true)) {
            driver?.setSurfaceHolder(previewView?.holder)
            driver?.configurePreview(width, height)
            driver?.startPreview()
            // The camera is open by now, so buttons skipped in onCreateView get wired here.
            updateMiniControls(view)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Resetting the flag lets the next surfaceChanged start the preview on the new surface.
        surfaceReady.set(false)
        driver?.setSurfaceHolder(previewView?.holder)
    }

    override fun onSurfaceDestroyed() {
        surfaceReady.set(false)
        driver?.stopCamera()
    }

    override fun onPreviewChanged() {
        previewView?.requestLayout()
    }

    /**
     * Returns null when no sensor manager is available, so orientation reads fall back to 0.
     */
    private fun registerOrientationSensor(): OrientationListener? {
        val manager = (activity?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager) ?: return null
        val listener = OrientationListener()
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        return listener
    }

    /**
     * Selects, opens and sizes the camera in that order, mapping the fragment's facing enum onto
     * the driver's.
     */
    private fun applyCameraSettings() {
        driver?.selectCamera(
            if (cameraFacing == CameraFacing.Back) PreviewCameraDriver.CameraFacing.Back else PreviewCameraDriver.CameraFacing.Front
        )
        driver?.openCamera()
        driver?.configurePreview(captureSize.x, captureSize.y)
    }

    private fun invokeQuitListener(file: File?, code: Int) {
        onQuitListener?.invoke(file, code)
        // Clearing it means the listener fires at most once, whether from a result or from onStop.
        onQuitListener = null
    }

    private fun finishWithResult(result: File, length: Int) {
        // Uses the parent's child manager when the fragment is nested, and pops back to and
        // including the entry named by this fragment's tag.
        val managers = parentFragment?.childFragmentManager ?: fragmentManager
        managers?.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // A length of 0 or less is reported as -1.
        invokeQuitListener(result, if (length > 0) length else -1)
    }

    companion object

    /**
     * Cycles AUTO, ALWAYS, NEVER and back to AUTO; TORCH, or any other mode, falls back to AUTO,
     * so the button never selects TORCH.
     */
    private fun nextFlashMode(current: PreviewCameraDriver.FlashMode): PreviewCameraDriver.FlashMode = when (current) {
        PreviewCameraDriver.FlashMode.AUTO -> PreviewCameraDriver.FlashMode.ALWAYS
        PreviewCameraDriver.FlashMode.ALWAYS -> PreviewCameraDriver.FlashMode.NEVER
        else -> PreviewCameraDriver.FlashMode.AUTO
    }

    private fun updateMiniControls(root: View?) {
        // Does nothing until the camera is open. The switch button is wired on every camera; without
        // flash support the flash button is hidden.
        if (root == null || driver?.isOpened != true) {
            return
        }
        // If a driver call throws, the flash button shows the off icon.
        try {
            // Buttons are looked up and wired only once. Later calls only refresh the flash button.
            if (flashButton == null) {
                flashButton = root.findViewById<ImageButton>(R.id.miniCameraFlashButton)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener { onFlashButtonClick(root) }
                }
            }
            if (switchCameraButton == null) {
                switchCameraButton = root.findViewById<ImageButton>(R.id.miniSwitchCameraButton)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener { onSwitchCameraClick(it) }
                }
            }
            if (driver?.supportsFlash != true) {
                flashButton?.visibility = View.GONE
                return
            }
            flashButton?.visibility = View.VISIBLE

            // A missing mode is written back as AUTO so the icon and the driver agree.
            val currentFlashMode = driver?.flashMode ?: PreviewCameraDriver.FlashMode.AUTO.also {
                driver?.flashMode = it
            }
            val flashResId = flashIcons[currentFlashMode] ?: run {
                driver?.flashMode = PreviewCameraDriver.FlashMode.AUTO
                R.drawable.ic_flash_auto_black_24dp
            }
            flashButton?.setImageResource(flashResId)
        } catch (error: Exception) {
            flashButton?.setImageResource(R.drawable.ic_flash_off_black_24dp)
        }
    }

    private fun onFlashButtonClick(view: View) {
        // Passes the root it was wired with, so updateMiniControls can refresh the icon.
        val currentMode = driver?.flashMode ?: PreviewCameraDriver.FlashMode.AUTO
        val newMode = nextFlashMode(currentMode)
        driver?.flashMode = newMode
        updateMiniControls(view)
    }

    private fun onSwitchCameraClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Toggles the facing, then reopens the camera and restarts the preview. this.view is
        // passed instead of the clicked button so lookups run from the root.
        cameraFacing = if (cameraFacing == CameraFacing.Back) CameraFacing.Front else CameraFacing.Back
        driver?.selectCamera(
            if (cameraFacing == CameraFacing.Back) PreviewCameraDriver.CameraFacing.Back else PreviewCameraDriver.CameraFacing.Front
        )
        driver?.openCamera()
        driver?.startPreview()
        updateMiniControls(this.view)
    }
}
