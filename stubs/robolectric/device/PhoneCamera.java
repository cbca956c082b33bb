// Test-host stand-in for a phone's cameras (the device's own hardware, which Robolectric's device lacks: it has no
// camera, its camera never ends an autofocus and its shutter hands the app an empty picture). This Robolectric shadow
// of android.hardware.Camera (named in src/test/resources/robolectric.properties, so in force wherever the app is
// started) gives the device a phone's two cameras: 0 on the back, with a flash, and 1 on the front, without one. A
// camera answers as a device's does: focusing ends focused, and its shutter hands the app a JPEG of the picture size
// the app set. The rest (parameters, preview) stays Robolectric's camera.
package device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    private static final int BACK = 0;

    @RealObject
    private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera opened = ShadowCamera.open(cameraId);
        if (cameraId != BACK) {
            // The front camera has no flash: no flash modes, as a device reports them for a camera without one.
            Camera.Parameters parameters = opened.getParameters();
            parameters.remove("flash-mode");
            parameters.remove("flash-mode-values");
            opened.setParameters(parameters);
        }
        return opened;
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        if (callback != null) callback.onAutoFocus(true, camera);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg == null) return;
        Camera.Size size = camera.getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
