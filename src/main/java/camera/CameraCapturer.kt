/*
 * Feeds frames from the android.hardware.Camera preview into the OpenTok capturer. startCapture
 * opens the camera matching `facing`, picks the preview size and fps range closest to 640x480 at
 * 15 fps, then attaches an off-screen SurfaceTexture and a preview callback. Each callback frame
 * goes through onPreviewFrame, which drops it unless `capturing` is set. stopCapture clears that
 * flag before releasing the camera and texture. width and height are shared by startCapture,
 * getCaptureSettings and onPreviewFrame.
 */
package camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.WindowManager
import com.opentok.android.BaseVideoCapturer

// Custom camera capturer using the deprecated android.hardware.Camera API.
@Suppress("DEPRECATION")
class CameraCapturer(
    private val context: Context,
    initialFacing: Int = Camera.CameraInfo.CAMERA_FACING_BACK,
) : BaseVideoCapturer() {

    private var camera: Camera? = null
    private var cameraId = -1
    private var facing = initialFacing
    /**
     * Defaults reported by getCaptureSettings until startCapture replaces them with the chosen
     * preview size.
     */
    private var width = 640
    private var height = 480
    @Volatile private var capturing = false
    private var previewTexture: SurfaceTexture? = null

    override fun init() {}

    override fun getCaptureSettings(): CaptureSettings =
        CaptureSettings().apply {
            this.width = this@CameraCapturer.width
            this.height = this@CameraCapturer.height
            fps = 15
            format = 1
            expectedDelay = 0
        }

    override fun onPause() {}
    override fun onResume() {}
    override fun destroy() { stopCapture() }
    override fun isCaptureStarted() = capturing

    /**
     * Returns 0 once the preview is running, or -1 if any step throws.
     */
    override fun startCapture(): Int = try {
        cameraId = findCameraId(facing)
        val opened = Camera.open(cameraId)
        camera = opened
        opened.apply {
            val params = parameters

            // Pick the supported preview size closest to VGA (640x480)
            val best = params.supportedPreviewSizes.minByOrNull {
                Math.abs(it.width * it.height - 640 * 480)
            } ?: params.supportedPreviewSizes[0]
            width = best.width
            height = best.height
            params.setPreviewSize(width, height)

            // Pick an FPS range closest to 15 fps
            params.supportedPreviewFpsRange
                .minByOrNull { Math.abs((it[0] + it[1]) / 2 - 15000) }
                ?.let { params.setPreviewFpsRange(it[0], it[1]) }

            // The parameters object is a copy, so the changes apply only when it is assigned back.
            parameters = params

            // Preview into an off-screen SurfaceTexture; frames arrive via the callback.
            val tex = SurfaceTexture(0)
            previewTexture = tex
            setPreviewTexture(tex)

            setPreviewCallback(Camera.PreviewCallback { data, _ ->
                onPreviewFrame(data)
            })

            startPreview()
        }
        // Set only after startPreview returns, so frames arriving earlier are dropped by
        // onPreviewFrame.
        capturing = true
        0
    } catch (e: Exception) {
        -1
    }

    override fun stopCapture(): Int {
        // Cleared first so any late callback returns early instead of using a camera that is being
        // released.
        capturing = false
        try {
            camera?.run {
                setPreviewCallback(null)
                stopPreview()
                release()
            }
        } catch (e: Exception) {}
        camera = null
        try { previewTexture?.release() } catch (e: Exception) {}
        previewTexture = null
        return 0
    }

    /**
     * When not capturing, this only flips `facing`, which the next startCapture uses.
     */
    fun switchCamera() {
        val wasCapturing = capturing
        if (wasCapturing) stopCapture()
        facing = if (facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            Camera.CameraInfo.CAMERA_FACING_FRONT
        else
            Camera.CameraInfo.CAMERA_FACING_BACK
        if (wasCapturing) startCapture()
    }

    /**
     * Falls back to camera 0 when no camera has the requested facing.
     */
    private fun findCameraId(facing: Int): Int {
        val info = Camera.CameraInfo()
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            if (info.facing == facing) return i
        }
        return 0
    }

    /**
     * Front cameras add the display rotation and back cameras subtract it, with +360 keeping the
     * result non-negative. Back orientation 90 at ROTATION_90 gives (90-90+360)%360=0, and front
     * orientation 270 at ROTATION_90 gives (270+90)%360=0.
     */
    private fun computeRotation(): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = wm.defaultDisplay.rotation
        val deg = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (info.orientation + deg) % 360
        } else {
            (info.orientation - deg + 360) % 360
        }
    }

    private fun onPreviewFrame(data: ByteArray?) {
        if (!capturing || data == null) return
        // Computed per frame so display rotation changes apply without restarting capture.
        val rotation = computeRotation()
        val isFront = facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        provideByteArrayFrame(
            data,
            1,
            width, height,
            rotation,
            isFront,
        )
    }
}
