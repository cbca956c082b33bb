package theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** The brand blue used for buttons, links and focused fields. */
val PrimaryColor = Color(0xFF29A3CC)

/** A lighter tint of the brand blue, for secondary buttons. */
val SecondaryColor = Color(0xFFDAE8F9)

val AccentColor = PrimaryColor

val FocusColor = PrimaryColor

val ActiveBorderColor = PrimaryColor

val ButtonBackgroundColour = PrimaryColor

/** Body text grey. */
val TextColor = Color(0xFF686868)

val AppFontFamily: FontFamily = FontFamily.SansSerif

fun appFontFamily(): FontFamily = AppFontFamily

object ThemeColors {
    val primary = PrimaryColor
    val secondary = SecondaryColor
    /** Text of the advanced-settings toggle. */
    fun advancedColor() = TextColor
}

object AppColors {
    val buttonBackground = PrimaryColor
    val contentColor = TextColor
    fun progressIndicator() = PrimaryColor
    val screenBackground = Color(0xFFF2F2F8)
    val titleColor = Color(0xFF41484D)
}

object ColorTokens {
    val confirmButtonText = PrimaryColor
    val dialogText = TextColor
}

/** Colors of the asset-details and chat menus. */
object AssetDetailsAction {
    @Composable
    fun menuIconColor(): Color = Color(0xFF41484D)
}

/**
 * Material theme with the app's colors.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = lightColors(
            primary = PrimaryColor,
            secondary = SecondaryColor,
            background = AppColors.screenBackground,
        ),
        content = content
    )
}
