package images

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener

/** Loads an image, from a URL or a file path, into a view, telling [requestListener] how it went. */
object ImageLoadingUtil {
    @JvmStatic
    fun loadImage(imageView: ImageView?, source: String?, requestListener: RequestListener<Drawable>? = null) {
        imageView ?: return
        Glide.with(imageView).load(source).listener(requestListener).into(imageView)
    }
}
