/*
 * Builds a 24dp eye icon on first access and then returns that same ImageVector from cachedIcon.
 * The path has two subpaths, each a pair of concentric closed curves with opposite winding. Under
 * the nonzero fill rule each pair leaves only a filled band: an eye outline and a ring around the
 * pupil. The path is filled with opaque black.
 */
package signin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.unit.dp

private var cachedIcon: ImageVector? = null

@Suppress("ObjectPropertyName")
val VisibilityIcon: ImageVector
    get() {
        cachedIcon?.let { return it }
        // The 960-unit viewport maps onto 24dp, so 40 path units make one dp.
        val builder = ImageVector.Builder("Visibility", 24f.dp, 24f.dp, 960f, 960f)

        val icon = builder.addPath(
            pathData = PathBuilder().apply {
                // A circle centred at (480, 460) with radius 180 runs through bottom, right, top
                // and left, and each reflective segment mirrors the previous control point.
                moveTo(480f, 640f)
                quadToRelative(75f, 0f, 127.5f, -52.5f)
                reflectiveQuadTo(660f, 460f)
                reflectiveQuadToRelative(-52.5f, -127.5f)
                reflectiveQuadTo(480f, 280f)
                reflectiveQuadToRelative(-127.5f, 52.5f)
                reflectiveQuadTo(300f, 460f)
                reflectiveQuadToRelative(52.5f, 127.5f)
                reflectiveQuadTo(480f, 640f)
                // An inner circle of radius 108 starts at (480, 568) and is traced the other way,
                // so under nonzero fill it cuts a hole and leaves the 72-unit-wide ring.
                moveToRelative(0f, -72f)
                quadToRelative(-45f, 0f, -76.5f, -31.5f)
                reflectiveQuadTo(372f, 460f)
                reflectiveQuadToRelative(31.5f, -76.5f)
                reflectiveQuadTo(480f, 352f)
                reflectiveQuadToRelative(76.5f, 31.5f)
                reflectiveQuadTo(588f, 460f)
                reflectiveQuadToRelative(-31.5f, 76.5f)
                reflectiveQuadTo(480f, 568f)
                // The outer eye edge spans x 40 to 920 and y 160 to 760 and is traced from the
                // bottom through the left side.
                moveToRelative(0f, 192f)
                quadToRelative(-146f, 0f, -266f, -81.5f)
                reflectiveQuadTo(40f, 460f)
                quadToRelative(54f, -137f, 174f, -218.5f)
                reflectiveQuadTo(480f, 160f)
                reflectiveQuadToRelative(266f, 81.5f)
                reflectiveQuadTo(920f, 460f)
                quadToRelative(-54f, 137f, -174f, 218.5f)
                reflectiveQuadTo(480f, 760f)
                // The inner eye edge, x 128 to 832 and y 240 to 680, is traced in reverse, leaving
                // an 80-unit outline at top and bottom.
                moveToRelative(0f, -80f)
                quadToRelative(113f, 0f, 207.5f, -59.5f)
                reflectiveQuadTo(832f, 460f)
                quadToRelative(-50f, -101f, -144.5f, -160.5f)
                reflectiveQuadTo(480f, 240f)
                reflectiveQuadToRelative(-207.5f, 59.5f)
                reflectiveQuadTo(128f, 460f)
                quadToRelative(50f, 101f, 144.5f, 160.5f)
                reflectiveQuadTo(480f, 680f)
            }.nodes,
            pathFillType = DefaultFillType,
            name = "",
            fill = SolidColor(Color(4278190080)),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f
        ).build()
        // Later reads of VisibilityIcon return this instance at the first line of the getter.
        cachedIcon = icon
        return icon
    }
