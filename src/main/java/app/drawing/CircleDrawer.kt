/*
 * Draws filled circles in one color onto its own ARGB_8888 bitmap; drawCircle returns the drawer,
 * so calls can chain.
 */
package app.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import kotlin.math.min

/**
 * draw a pretty circle
 */
class CircleDrawer(
    private val context: Context,
    private val width: Int,
    private val height: Int,
    paintColor: Int,
) {

    private val paint = Paint().apply {
        color = paintColor
        // DST_OVER paints each new circle behind pixels already drawn, so earlier circles stay on
        // top where they overlap.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
    }

    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    private val canvas = Canvas(bitmap)

    /**
     * The defaults give the largest centred circle: a 200 by 100 drawer uses centre (100, 50) and
     * radius 50.
     */
    fun drawCircle(
        centre: PointF = PointF(width / 2f, height / 2f),
        radius: Float = min(width / 2f, height / 2f),
    ): CircleDrawer {
        canvas.drawCircle(
            centre.x, centre.y, radius, paint,
        )
        return this
    }
}
