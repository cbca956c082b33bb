/*
 * Draws a SeekBar as a pill-shaped track with a round thumb, built from styled attributes instead
 * of the usual progress drawable. Each constructor calls readAttributes to fill the colour and
 * size fields, then buildVisuals to turn those fields into the background and the thumb bitmap, so
 * the fields must be read first. setHippodromeColour changes a field and rebuilds the visuals, and
 * animateReset slides progress back to zero. The reverse flag mirrors both drawing and touch input
 * so the slider runs right to left.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.utils.threading.JobManager

class PanicSlider : SeekBar {

    /**
     * Icon drawn in the middle of the thumb; it falls back to null_drawable when the attribute is
     * absent.
     */
    private var thumbDrawable: Drawable? = null

    private var coronaColour = 0
    private var coronaDiameter = 0f
    private var coronaPadding = 0f
    private var hippodromeColour = 0
    private var hippodromeHeight = 0f

    private var animator: ObjectAnimator? = null

    private var reverse = false

    constructor(context: Context) : super(context) {
        this.readAttributes(context, null, 0)
        this.buildVisuals()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.readAttributes(context, attrs, 0)
        this.buildVisuals()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.readAttributes(context, attrs, defStyleAttr)
        this.buildVisuals()
    }

    /**
     * The catch swallows any exception, so fields not yet assigned keep their earlier values;
     * recycle still runs in finally.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.PanicSlider, defStyleAttr, 0)

        try {
            coronaColour = a.getColor(R.styleable.PanicSlider_thumbCoronaColour, 0)
            coronaDiameter = a.getDimension(R.styleable.PanicSlider_thumbCoronaDiameter, 0f)

            val thumbCoronaInfoExists = coronaColour != 0 && coronaDiameter > 0

            thumbDrawable = a.getDrawable(R.styleable.PanicSlider_thumbDrawable)
                    ?: ContextCompat.getDrawable(this.context, R.drawable.null_drawable)

            coronaPadding = a.getDimension(
                    R.styleable.PanicSlider_thumbCoronaPadding,
                    this.resources.getDimension(R.dimen.panicSliderCoronaPadding)
            )

            hippodromeColour = a.getColor(R.styleable.PanicSlider_backgroundHippodromeColour, 0)
            hippodromeHeight = a.getDimension(
                    R.styleable.PanicSlider_backgroundHippodromeHeight,
                    this.resources.getDimension(R.dimen.panicSliderHippodromeDiameter)
            )

            reverse = a.getBoolean(R.styleable.PanicSlider_reverse, false)

            // When the corona colour is 0 or its diameter is not positive, the corona takes the
            // track height, so the thumb circle fills its bitmap edge to edge.
            if (!thumbCoronaInfoExists)
                this.coronaDiameter = this.hippodromeHeight
        } catch (ignored: Exception) {
        } finally {
            a.recycle()
        }
    }

    private fun buildVisuals() {
        // Replacing the progress drawable hides the filled part of the track, leaving only the
        // background pill and the thumb visible.
        this.setProgressDrawable(ContextCompat.getDrawable(this.context, R.drawable.null_drawable))

        // A radius of half the height on all eight corner values turns each end into a semicircle.
        val backgroundRoundRadius = this.hippodromeHeight / 2
        val backgroundRoundRectShape = RoundRectShape(
                FloatArray(8) { backgroundRoundRadius }, null, null
        )

        val backgroundRoundRectShapeDrawable = ShapeDrawable(backgroundRoundRectShape)
        backgroundRoundRectShapeDrawable.paint.color = this.hippodromeColour
        backgroundRoundRectShapeDrawable.paint.style = Paint.Style.FILL

        this.background = backgroundRoundRectShapeDrawable

        val w = this.coronaDiameter.toInt()
        val h = this.hippodromeHeight.toInt()

        // The thumb bitmap is a square as wide as the track is high. createBitmap rejects a zero
        // size, so hippodromeHeight must be at least one pixel, and a corona wider than that
        // height is clipped at the bitmap edges.
        val bitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888)
        val bitmapCanvas = Canvas(bitmap)

        val coronaPaint = Paint()
        coronaPaint.color = this.coronaColour
        coronaPaint.style = Paint.Style.FILL
        bitmapCanvas.drawCircle((h / 2).toFloat(), (h / 2).toFloat(), (w / 2).toFloat(), coronaPaint)

        // The icon's half-size is the corona radius minus the padding. Example: height 48,
        // diameter 40 and padding 8 give a semi-diagonal of 12 and bounds 12..35 around centre 24.
        val drawableSemiDiagonal = ((w / 2).toFloat() - coronaPadding).toInt()
        if (thumbDrawable != null)
            thumbDrawable!!.setBounds(
                    h / 2 - drawableSemiDiagonal,
                    h / 2 - drawableSemiDiagonal,
                    h / 2 + drawableSemiDiagonal - 1,
                    h / 2 + drawableSemiDiagonal - 1
            )

        thumbDrawable?.draw(bitmapCanvas)

        this.thumb = BitmapDrawable(resources, bitmap)
        this.setThumbOffset((this.paddingLeft + this.paddingRight) / 2)
    }

    /**
     * Schedules buildVisuals through JobManager.postMain rather than running it inline.
     */
    private fun rebuildOnMain() {
        JobManager.postMain { this.buildVisuals() }
    }

    /**
     * Animates progress from its current value to 0 over 300 ms with deceleration, through the
     * progress property setter. onEnd runs once the animator field is cleared, and any exception
     * it throws is swallowed. Cancelling also triggers onAnimationEnd, so onEnd still runs.
     */
    fun animateReset(onEnd: Runnable?) {
        animator = ObjectAnimator.ofInt(this, "progress",
                this.progress, 0)

        animator?.setDuration(300)
        animator?.setInterpolator(DecelerateInterpolator())
        animator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                try {
                    this@PanicSlider.animator = null

                    onEnd?.run()
                } catch (ignored: Exception) {
                }
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
        animator?.start()
    }

    /**
     * Returns this for chaining; the new colour appears only after the posted rebuild has run.
     */
    fun setHippodromeColour(backgroundHippodromeColour: Int): PanicSlider {
        this.hippodromeColour = backgroundHippodromeColour
        this.rebuildOnMain()

        return this
    }

    /**
     * Mirroring around the view centre draws the track and thumb right to left when reverse is
     * set.
     */
    override fun onDraw(canvas: Canvas) {
        if (this.reverse)
            canvas.scale(-1f, 1f, this.width / 2f, this.height / 2f)
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touch x is mirrored to match the flipped drawing: with a width of 400, a touch at 100 is
        // handled as 300.
        if (this.reverse)
            event.setLocation(this.width - event.x, event.y)

        return super.onTouchEvent(event)
    }
}
