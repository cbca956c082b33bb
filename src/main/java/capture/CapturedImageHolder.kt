package capture

import java.io.File

/** The picture the camera is taking for the chat, kept while the camera app is in front. */
object CapturedImageHolder {
    @JvmStatic
    var imageFile: File? = null

    @JvmStatic
    var isImageCaptured: Boolean = false
}
