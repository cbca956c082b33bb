package imaging

import android.util.TypedValue
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import kotlin.math.roundToInt

/**
 * Loads images (a URL string, File or Uri) into image views through Glide. Corner radii are in dp.
 */
object ImageLoader {

    @JvmStatic
    fun load(imageView: ImageView, source: Any?) {
        Glide.with(imageView).load(source).into(imageView)
    }

    @JvmStatic
    fun load(imageView: ImageView, source: Any?, cornerRadiusDp: Int) =
        loadRounded(imageView, source, cornerRadiusDp.toFloat())

    @JvmStatic
    fun loadImage(imageView: ImageView, source: Any?, cornerRadiusDp: Float) =
        loadRounded(imageView, source, cornerRadiusDp)

    @JvmStatic
    fun loadRoundedImage(imageView: ImageView, source: Any?, cornerRadiusDp: Int) =
        loadRounded(imageView, source, cornerRadiusDp.toFloat())

    private fun loadRounded(imageView: ImageView, source: Any?, cornerRadiusDp: Float) {
        val radiusPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, cornerRadiusDp, imageView.resources.displayMetrics
        ).roundToInt().coerceAtLeast(1)
        Glide.with(imageView)
            .load(source)
            .transform(CenterCrop(), RoundedCorners(radiusPx))
            .into(imageView)
    }
}
