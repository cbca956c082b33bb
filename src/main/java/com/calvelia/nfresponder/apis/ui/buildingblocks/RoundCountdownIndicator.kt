/*
 * Draws a circular countdown as two arcs that both start at twelve o'clock. A solid arc sweeps
 * clockwise by the current angle, and a complementary arc covers the rest of the circle in the
 * other direction. The angle and both paints live in one ArcState, filled from styled attributes
 * at construction and changed later by chainable setters. computeDashPattern produces a pattern
 * that setDashPattern can apply to split the complementary arc into ticks.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.calvelia.nfresponder.apis.R
import kotlin.math.PI

class RoundCountdownIndicator : View {

    companion object {
        /**
         * Divides the circumference π·diameter into nTicks equal arcs, each drawn as a 20% dash
         * and an 80% gap. A diameter of 100 with 10 ticks gives arcs of about 31.4, so the pattern
         * is about 6.28 on and 25.13 off.
         */
        fun computeDashPattern(diameter: Float, nTicks: Float): FloatArray {
            val arcLength = PI * diameter / nTicks

            return floatArrayOf(
                    (.2 * arcLength).toFloat(),
                    (.8 * arcLength).toFloat())
        }
    }

    private class ArcState {
        var angle: Float = 0f
        var strokePaint = Paint()
        var complementaryPaint = Paint()
    }

    private var state: ArcState = ArcState()

    private val arcBounds: RectF = RectF()

    constructor(context: Context) : super(context) {
        this.applyAttributes(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.applyAttributes(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.applyAttributes(context, attrs, defStyleAttr)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RoundCountdownIndicator, defStyleAttr, 0)

        try {
            state.strokePaint = Paint()
            state.strokePaint.style = Paint.Style.STROKE
            state.strokePaint.color = a.getColor(R.styleable.RoundCountdownIndicator_spinnerStrokeColour, 0)
            state.strokePaint.strokeWidth = a.getDimension(R.styleable.RoundCountdownIndicator_spinnerStrokeWidth, 0f)

            state.complementaryPaint = Paint()
            state.complementaryPaint.style = Paint.Style.STROKE
            state.complementaryPaint.color = a.getColor(R.styleable.RoundCountdownIndicator_spinnerComplementaryStrokeColour, 0)
            state.complementaryPaint.strokeWidth = a.getDimension(R.styleable.RoundCountdownIndicator_spinnerComplementaryStrokeWidth, 0f)
            state.complementaryPaint.isAntiAlias = true

            state.angle = a.getFloat(R.styleable.RoundCountdownIndicator_angle, 0f)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            a.recycle()
        }
    }

    /**
     * Angle is a clockwise sweep in degrees from twelve o'clock. This setter and the colour
     * setters use postInvalidate, which may be called from threads other than the UI thread.
     */
    fun setAngle(angle: Float): RoundCountdownIndicator {
        state.angle = angle

        this.postInvalidate()

        return this
    }

    fun setStrokeColour(colour: Int): RoundCountdownIndicator {
        state.strokePaint.color = colour

        this.postInvalidate()

        return this
    }

    fun setComplementaryStrokeColour(colour: Int): RoundCountdownIndicator {
        state.complementaryPaint.color = colour

        this.postInvalidate()

        return this
    }

    /**
     * Unlike the other setters, this one does not request a redraw, so the pattern appears on the
     * next draw.
     */
    fun setDashPattern(pattern: FloatArray): RoundCountdownIndicator {
        state.complementaryPaint.pathEffect = DashPathEffect(pattern, 0f)

        return this
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The bounds span the canvas and are then inset by the solid stroke width on every side,
        // so the stroke, centred on the oval, stays inside the view.
        arcBounds.set(
                0f, 0f,
                (canvas.width - 1).toFloat(), (canvas.height - 1).toFloat()
        )

        // The width is truncated to whole pixels before the inset; the complementary stroke width
        // is not taken into account.
        val strokeWidth = state.strokePaint.strokeWidth.toInt()
        arcBounds.inset(strokeWidth.toFloat(), strokeWidth.toFloat())

        canvas.drawColor(Color.TRANSPARENT)
        canvas.drawArc(arcBounds, -90f, state.angle, false, state.strokePaint)
        // A negative sweep draws counter-clockwise. With angle 90, the solid arc runs from 12 to 3
        // o'clock and the complementary sweep of -270 runs from 12 the other way round to 3, so
        // together they close the circle.
        canvas.drawArc(arcBounds, -90f, state.angle - 360, false, state.complementaryPaint)
    }
}
