package com.calvelia.nfresponder.apis.utils.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min

/**
 * A 3 x 3 grid of dots that the user connects with one stroke. Dots are numbered 0 to 8, row by
 * row; the listener gets the numbers in the order they were touched once the finger is lifted.
 */
class ConnectPatternView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    interface ConnectPatternListener {
        fun onPatternStarted()
        fun onPatternProgress()
        fun onPatternCleared()
        fun onPatternDetected(result: ArrayList<Int>)
    }

    private var listener: ConnectPatternListener? = null

    private val selected = ArrayList<Int>()

    private var fingerX = 0f
    private var fingerY = 0f
    private var drawing = false

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        style = Paint.Style.FILL
    }

    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    fun setOnConnectPatternListener(listener: ConnectPatternListener?) {
        this.listener = listener
    }

    fun clearPattern() {
        selected.clear()
        drawing = false
        invalidate()
    }

    private val cellSize: Float
        get() = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / GRID.toFloat()

    private fun centerX(index: Int): Float = offsetX() + (index % GRID + 0.5f) * cellSize

    private fun centerY(index: Int): Float = offsetY() + (index / GRID + 0.5f) * cellSize

    private fun offsetX(): Float = paddingLeft + (width - paddingLeft - paddingRight - cellSize * GRID) / 2f

    private fun offsetY(): Float = paddingTop + (height - paddingTop - paddingBottom - cellSize * GRID) / 2f

    /** The dot under the point, when it is close enough to its centre. */
    private fun dotAt(x: Float, y: Float): Int? {
        val radius = cellSize * HIT_RATIO
        return (0 until GRID * GRID).firstOrNull { hypot(x - centerX(it), y - centerY(it)) <= radius }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        fingerX = event.x
        fingerY = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                listener?.onPatternCleared()
                selected.clear()
                drawing = true
                listener?.onPatternStarted()
                addDotAt(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> if (drawing) addDotAt(event.x, event.y)
            MotionEvent.ACTION_UP -> if (drawing) {
                drawing = false
                if (selected.isNotEmpty()) {
                    listener?.onPatternDetected(ArrayList(selected))
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                clearPattern()
                listener?.onPatternCleared()
            }
        }
        invalidate()
        return true
    }

    private fun addDotAt(x: Float, y: Float) {
        val dot = dotAt(x, y) ?: return
        if (dot !in selected) {
            selected.add(dot)
            listener?.onPatternProgress()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = cellSize
        if (size <= 0f) return
        linePaint.strokeWidth = size * LINE_RATIO
        for (i in 1 until selected.size) {
            canvas.drawLine(
                centerX(selected[i - 1]), centerY(selected[i - 1]),
                centerX(selected[i]), centerY(selected[i]), linePaint
            )
        }
        if (drawing && selected.isNotEmpty()) {
            val last = selected.last()
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint)
        }
        for (i in 0 until GRID * GRID) {
            val paint = if (i in selected) selectedPaint else dotPaint
            canvas.drawCircle(centerX(i), centerY(i), size * DOT_RATIO, paint)
        }
    }

    companion object {
        private const val GRID = 3
        private const val DOT_RATIO = 0.1f
        private const val HIT_RATIO = 0.3f
        private const val LINE_RATIO = 0.05f
    }
}
