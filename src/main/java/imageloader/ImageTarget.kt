package imageloader

import android.graphics.drawable.Drawable
import app.image.listener.ImageRequestListener

/**
 * An image target whose current drawable is used by transitions.
 */
interface ImageTarget : ImageRequestListener {

    /**
     * The [Drawable] currently held by the target.
     */
    val drawable: Drawable?
}
