package viewutils

import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider

/** Shows, hides and paints the chat's views: plain colours, rounded fills and rounded clipping. */
object ViewBackgroundUtil {

    @JvmStatic
    fun show(view: View?) { view?.visibility = View.VISIBLE }

    @JvmStatic
    fun hide(view: View?) { view?.visibility = View.GONE }

    @JvmStatic
    fun removeView(view: View?) { (view?.parent as? ViewGroup)?.removeView(view) }

    /** Takes away the background and any rounded clipping set on [view]. */
    @JvmStatic
    fun resetView(view: View?) {
        view ?: return
        view.background = null
        view.clipToOutline = false
        view.outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    @JvmStatic
    fun setBackgroundColor(view: View?, color: Int) { view?.setBackgroundColor(color) }

    private fun rounded(color: Int, radii: FloatArray?, radius: Float?, strokeColor: Int?): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            when {
                radii != null -> cornerRadii = radii
                radius != null -> cornerRadius = radius
            }
            if (strokeColor != null) setStroke(1, strokeColor)
        }

    /** Fills [view] with [color], rounding its corners by the eight values of [radii]. */
    @JvmStatic
    fun setRoundedBackground(view: View?, color: Int, radii: FloatArray?) {
        view?.background = rounded(color, radii, null, null)
    }

    @JvmStatic
    fun setRoundedBackground(view: View?, color: Int, radii: FloatArray?, strokeColor: Int?, clip: Boolean) {
        view ?: return
        view.background = rounded(color, radii, null, strokeColor)
        view.clipToOutline = clip
    }

    @JvmStatic
    fun setRoundedBackground(view: View?, radii: FloatArray?, strokeColor: Int?, color: Int) {
        view?.background = rounded(color, radii, null, strokeColor)
    }

    @JvmStatic
    fun setRoundedBackground(view: View?, radii: FloatArray?, radius: Float, color: Int) {
        view?.background = rounded(color, radii, radius, null)
    }

    @JvmStatic
    fun setRoundedBackground(view: View?, radii: FloatArray?, radius: Int, color: Int) =
        setRoundedBackground(view, radii, radius.toFloat(), color)

    @JvmStatic
    fun applyRoundedBackground(view: View?, radii: FloatArray?, strokeColor: Int?, color: Int) =
        setRoundedBackground(view, radii, strokeColor, color)

    @JvmStatic
    fun applyBackground(view: View?, strokeColor: Int?, radii: FloatArray?, color: Int) =
        setRoundedBackground(view, radii, strokeColor, color)

    @JvmStatic
    fun setBackgroundWithRadii(view: View?, color: Int, radii: FloatArray?) = setRoundedBackground(view, color, radii)

    /** Clips [view]'s content to a rectangle with corner radius [radius]. */
    @JvmStatic
    fun applyCornerRadius(view: View?, radii: FloatArray?, radius: Float) {
        view ?: return
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                outline.setRoundRect(0, 0, v.width, v.height, radii?.maxOrNull() ?: radius)
            }
        }
        view.clipToOutline = true
    }

    @JvmStatic
    fun applyCornerRadius(view: View?, radii: FloatArray?, radius: Int) = applyCornerRadius(view, radii, radius.toFloat())

    @JvmStatic
    fun clipToRoundedCorners(view: View?, radii: FloatArray?) = applyCornerRadius(view, radii, 0f)
}
