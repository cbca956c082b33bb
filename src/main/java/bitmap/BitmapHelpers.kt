package bitmap

import android.content.res.Resources
import android.graphics.Bitmap
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

/** A bitmap that can still be drawn: not recycled and not empty. */
@JvmName("isValidValue")
fun isValid(bitmap: Bitmap?): Boolean = bitmap != null && !bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0

val Bitmap.isValid: Boolean
    get() = isValid(this)

/** This bitmap as a round drawable (a circle for a square bitmap). */
fun Bitmap.toRoundedDrawable(resources: Resources): RoundedBitmapDrawable =
    RoundedBitmapDrawableFactory.create(resources, this).apply {
        isCircular = true
        setAntiAlias(true)
    }
