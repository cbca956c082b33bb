package app.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Bitmap helpers for avatars (circles, masks, padding) and for downsampling image files.
 */
object BitmapHelper {

    val instance: BitmapHelper get() = this

    /** A [width] x [height] bitmap holding a filled circle (an ellipse when not square). */
    fun createCircle(width: Int, height: Int, @ColorInt color: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        Canvas(bitmap).drawOval(0f, 0f, width.toFloat(), height.toFloat(), paint)
        return bitmap
    }

    /**
     * Draws [image] inset by [xMargin]/[yMargin] on a [backgroundColor] fill the size of [mask],
     * and keeps only the pixels covered by the mask.
     */
    fun applyMask(image: Bitmap, @ColorInt backgroundColor: Int, xMargin: Int, yMargin: Int, mask: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(backgroundColor)
        val target = Rect(xMargin, yMargin, mask.width - xMargin, mask.height - yMargin)
        canvas.drawBitmap(image, null, target, Paint(Paint.FILTER_BITMAP_FLAG))
        val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        canvas.drawBitmap(mask, 0f, 0f, maskPaint)
        return result
    }

    /** [bitmap] padded and cut to a circle of [diameter] on a [backgroundColor] disc. */
    fun createCircularImage(bitmap: Bitmap, @ColorInt backgroundColor: Int, diameter: Int, xPadding: Int, yPadding: Int): Bitmap =
        applyMask(bitmap, backgroundColor, xPadding, yPadding, createCircle(diameter, diameter, backgroundColor))

    fun setCircularImage(dst: ImageView, src: Bitmap, @ColorInt backgroundColor: Int, diameter: Int, xPadding: Int, yPadding: Int) {
        dst.setImageBitmap(createCircularImage(src, backgroundColor, diameter, xPadding, yPadding))
    }

    fun drawableToBitmap(context: Context, @DrawableRes resourceId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, resourceId)
            ?: throw IllegalArgumentException("No drawable for resource $resourceId")
        return drawable.toBitmap()
    }

    /**
     * [bitmap] scaled to [width] x [height], with [xPadding]/[yPadding] of transparent margin on
     * each side. A zero size is taken from the other one, keeping the aspect ratio.
     */
    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int, xPadding: Int, yPadding: Int): Bitmap {
        val targetWidth = if (width > 0) width else if (height > 0) height * bitmap.width / bitmap.height else bitmap.width
        val targetHeight = if (height > 0) height else targetWidth * bitmap.height / bitmap.width
        val result = Bitmap.createBitmap(targetWidth + 2 * xPadding, targetHeight + 2 * yPadding, Bitmap.Config.ARGB_8888)
        val target = Rect(xPadding, yPadding, xPadding + targetWidth, yPadding + targetHeight)
        Canvas(result).drawBitmap(bitmap, null, target, Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }

    /**
     * The largest power of two that keeps the decoded image at least [reqWidth] x [reqHeight];
     * 1 when the file cannot be read.
     */
    fun calculateInSampleSize(path: String, reqWidth: Int, reqHeight: Int): Int {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        var inSampleSize = 1
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            val halfHeight = options.outHeight / 2
            val halfWidth = options.outWidth / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    fun decodeSampled(path: String, inSampleSize: Int): Bitmap? =
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { this.inSampleSize = inSampleSize })

    /**
     * Rewrites the image at [path] as a JPEG decoded with [inSampleSize] and returns the path, or
     * null when the file cannot be decoded or written.
     */
    fun compressImage(path: String, inSampleSize: Int, quality: Int): String? {
        val bitmap = decodeSampled(path, inSampleSize) ?: return null
        return try {
            FileOutputStream(File(path)).use { out ->
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) path else null
            }
        } catch (e: Exception) {
            null
        } finally {
            bitmap.recycle()
        }
    }
}
