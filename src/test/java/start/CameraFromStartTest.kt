package start

import android.hardware.Camera
import android.view.View
import android.widget.ListView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.MessageFrameFragment
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.MessageReaderFragment
import com.calvelia.nfresponder.apis.ui.screens.camera_subapp.CameraFragment
import com.calvelia.nfresponder.apis.ui.screens.camera_subapp.PreviewCameraDriver
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCamera

/**
 * From the app's start, the responder opens the dispatcher's photo request from the inbox and its photo button: the
 * app's own camera opens on the front camera, and its shutter and switch-camera buttons show a picture and say what they do;
 * the switch opens the back camera and the front again, the flash button shown only on the back one, which has a flash.
 */
@RunWith(RobolectricTestRunner::class)
class CameraFromStartTest {

    @Test
    fun cameraFromTheMessageReader() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            sendAsDispatcher(standIn.httpsPort, "Gate", "Send a photo of the gate") { it.put("RequestPhoto", true) }
            waitFor("the dashboard's Messages button", 60) { viewWithText(main.window.decorView, "Messages") != null }
            clickableAncestor(viewWithText(main.window.decorView, "Messages")!!).performClick()
            val inbox = { fragmentOn<MessageFrameFragment>(main)?.view?.findViewById<ListView>(R.id.messagesList) }
            waitFor("the dispatcher's message", 30) { inbox()?.adapter?.count == 1 }
            inbox()!!.run { performItemClick(adapter.getView(0, null, this), 0, adapter.getItemId(0)) }
            // The dispatcher's photo request shows the reader's photo button, whose tap opens the camera over the reader.
            val reader = { fragmentOn<MessageReaderFragment>(main)?.view }
            waitFor("the reader's photo button", 30) { reader()?.let { shownWithPicture(it, R.id.messageReaderPhotoAttach) } == true }
            reader()!!.findViewById<View>(R.id.messageReaderPhotoAttach).performClick()
            waitFor("the camera", 30) { fragmentOn<CameraFragment>(main)?.view != null }
            val shutter = fragmentOn<CameraFragment>(main)!!.requireView().findViewById<FloatingActionButton>(R.id.miniCameraCapture)
            assertEquals(main.getString(R.string.cameraTakePicture) to true, shutter.contentDescription to (shutter.drawable != null))
            // The front camera: its switch shows a picture, the flash button is hidden (no flash there). A finger on the
            // switch opens the back camera, with its flash button, and again the front.
            val camera = { fragmentOn<CameraFragment>(main)!!.requireView() }
            val opened = { id: Int, flash: Boolean ->
                waitFor("camera $id, its switch and flash buttons", 30) {
                    val flashButton = camera().findViewById<View>(R.id.miniCameraFlashButton)
                    ShadowCamera.getLastOpenedCameraId() == id && shownWithPicture(camera(), R.id.miniSwitchCameraButton)
                        && flashButton.isShown == flash && (!flash || shownWithPicture(camera(), R.id.miniCameraFlashButton))
                }
            }
            opened(1, false)
            tap(main, camera().findViewById(R.id.miniSwitchCameraButton))
            opened(0, true)
            tap(main, camera().findViewById(R.id.miniSwitchCameraButton))
            opened(1, false)
            // The preview is sized to what the camera screen asks for: the front camera's default 640x480 gives way
            // to its supported 320x240.
            val driver = CameraFragment::class.java.getDeclaredField("driver").apply { isAccessible = true }
                .get(fragmentOn<CameraFragment>(main)) as PreviewCameraDriver
            driver.configurePreview(320, 240)
            val front = PreviewCameraDriver::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(driver) as Camera
            assertEquals(320 to 240, front.parameters.previewSize.let { it.width to it.height })
        }
    }
}
