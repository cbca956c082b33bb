/*
 * A suspending bitmap transform toward a Coil size, identified by a cache key.
 */
package transform

import android.graphics.Bitmap
import coil.size.Size

interface BitmapTransformation {
    val cacheKey: String
    suspend fun transform(input: Bitmap, size: Size): Bitmap
}
