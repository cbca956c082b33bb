/*
 * Draws tick marks and labels for a SeekBar into a bitmap and shows that bitmap in an ImageView.
 * As a layout change listener, it builds a fresh bitmap the size of the laid-out view on each
 * onLayoutChange. One tick per label is spaced evenly across the SeekBar's padded track, mirrored
 * for right-to-left layouts, with each label centered under its tick. The finished bitmap is
 * handed to the ImageView through a Handler post.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import app.util.StringUtils
import com.calvelia.nfresponder.apis.R

class TickLabelsOverlay(
        private val imageView: ImageView,
        private val seekBar: SeekBar,
        private val tickLabels: Array<String>) : View.OnLayoutChangeListener {

    /**
     * Sizes the paint so the sample text's bounds come out about requiredHeight pixels tall, and
     * returns those bounds relative to the baseline.
     */
    private fun measureText(context: Context,
                            requiredHeight: Float,
                            sampleString: String,
                            textPaint: Paint): Rect {
        val rectangle = Rect()
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, requiredHeight, context.resources.displayMetrics)
        textPaint.getTextBounds(sampleString, 0, sampleString.length, rectangle)
        // Text height scales roughly linearly with text size, so rescaling by requiredHeight /
        // measured height corrects the first pass. For example, requiredHeight 40 measuring 60 px
        // gives a second size of 26.7 sp, about 40 px.
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, requiredHeight * requiredHeight / rectangle.height(), context.resources.displayMetrics)
        textPaint.getTextBounds(sampleString, 0, sampleString.length, rectangle)
        return rectangle
    }

    private fun createTickPaint(context: Context) = Paint().apply {
        strokeWidth = 4f
        color = ContextCompat.getColor(context, R.color.greyish)
    }

    private fun createLabelPaint() = Paint().apply {
        strokeWidth = 4f
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    private fun clearCanvas(canvas: Canvas) {
        canvas.drawPaint(Paint().apply { color = Color.TRANSPARENT })
    }

    override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int) {
        val context = view.context
        val width = right - left + 1
        val height = bottom - top + 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        clearCanvas(canvas)

        val labelPaint = createLabelPaint()
        val tickPaint = createTickPaint(context)
        val tickTrackWidth = width - seekBar.paddingLeft - seekBar.paddingRight
        // Integer division. With width 500, paddings 25/25 and 4 labels, the track is 450 and the
        // spacing is 150. Left-to-right ticks then sit at x 25, 175, 325 and 475, and
        // right-to-left ticks at 475, 325, 175 and 25.
        val tickSpacing = tickTrackWidth / (tickLabels.size - 1)
        // All labels are joined into one sample so the measured bounds cover the tallest ascender
        // and deepest descender of any label. The target height is 40% of the view.
        val labelRect = measureText(context, height * 0.4f, StringUtils.joinNonEmpty("", *tickLabels), labelPaint)
        val tickRegionHeight = (height- labelRect.height()).toFloat()
        // labelY is the text baseline. Subtracting the bounds' bottom, the descender depth, keeps
        // descenders inside the bitmap. For example, height 100 with bottom 8 puts the baseline at
        // 92.
        val labelY = (height - labelRect.bottom).toFloat()
        @Suppress("DEPRECATION")
        val tickPositionAtIndex : (Int) -> Int = if (seekBar.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            { index : Int -> (seekBar.paddingStart + tickTrackWidth) - tickSpacing * index }
        } else { // layout is LTR
            { index: Int -> seekBar.paddingStart + tickSpacing * index }
        }
        tickLabels.forEachIndexed { index, labelString ->
            val x = tickPositionAtIndex(index).toFloat()
            // Ticks start at the top and fill 80% of the area above the labels, leaving a gap
            // before the text.
            canvas.drawLine(x, 0f, x, 0.8f * tickRegionHeight, tickPaint)
            canvas.drawText(labelString, x, labelY, labelPaint)
        }
        // A no-argument Handler uses the current thread's looper. The ImageView is therefore
        // updated after onLayoutChange returns, not during the layout pass.
        Handler().post{
            imageView.setImageBitmap(bitmap)
        }
    }
}
