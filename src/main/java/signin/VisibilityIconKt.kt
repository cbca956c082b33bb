package signin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import b4.h_2
import w2.k_2

/**
 * Holds the built icon so later reads reuse it instead of rebuilding it.
 */
private var cachedIcon: ImageVector? = null

@Suppress("ObjectPropertyName")
val VisibilityIcon: ImageVector
    get() {
        cachedIcon?.let { return it }
        // The path coordinates use a 960 by 960 viewport. At a width of 24, 40 viewport units make
        // one unit of size.
        val builder = ImageVector.Builder("Visibility", h_2.n(24f), h_2.n(24f), 960f, 960f)

        val icon = builder.addPath(
            pathData = PathBuilder().apply {
                g(480f, 640f)
                i(75f, 0f, 127.5f, -52.5f)
                k(660f, 460f)
                l(-52.5f, -127.5f)
                k(480f, 280f)
                l(-127.5f, 52.5f)
                k(300f, 460f)
                l(52.5f, 127.5f)
                k(480f, 640f)
                h(0f, -72f)
                i(-45f, 0f, -76.5f, -31.5f)
                k(372f, 460f)
                l(31.5f, -76.5f)
                k(480f, 352f)
                l(76.5f, 31.5f)
                k(588f, 460f)
                l(-31.5f, 76.5f)
                k(480f, 568f)
                h(0f, 192f)
                i(-146f, 0f, -266f, -81.5f)
                k(40f, 460f)
                i(54f, -137f, 174f, -218.5f)
                k(480f, 160f)
                l(266f, 81.5f)
                k(920f, 460f)
                i(-54f, 137f, -174f, 218.5f)
                k(480f, 760f)
                h(0f, -80f)
                i(113f, 0f, 207.5f, -59.5f)
                k(832f, 460f)
                i(-50f, -101f, -144.5f, -160.5f)
                k(480f, 240f)
                l(-207.5f, 59.5f)
                k(128f, 460f)
                i(50f, 101f, 144.5f, 160.5f)
                k(480f, 680f)
            }.d(),
            pathFillType = k_2.a(),
            name = "",
            fill = SolidColor(Color(4278190080)),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = k_2.b(),
            strokeLineJoin = k_2.c(),
            strokeLineMiter = 4f
        ).build()
        // The icon is stored before returning, so the builder runs only on reads that find no
        // cached icon.
        cachedIcon = icon
        return icon
    }
