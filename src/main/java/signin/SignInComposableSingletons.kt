/*
 * Holds the composable lambdas that the sign-in content uses as field labels and button contents.
 * The username and password labels read string resources at composition, while the server IP label
 * is a fixed string. The three button lambdas have RowScope receivers, so they fit a button's
 * content slot, and each upper-cases its resource text.
 */
package signin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import app.resources.formatResource
import com.calvelia.nfresponder.apis.R
import java.util.Locale
import theme.ThemeColors
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas used by the sign-in content: field labels and button texts.
 */
@Suppress("ObjectPropertyName")
object SignInComposableSingletons {
    val passwordLabel: @Composable () -> Unit = {
        Text(formatResource(R.string.prompt_password))
    }

    val usernameLabel: @Composable () -> Unit = {
        Text(formatResource(R.string.prompt_username))
    }

    val serverIpLabel: @Composable () -> Unit = {
        Text("Server IP")
    }

    /**
     * Locale.ROOT keeps the upper-casing independent of the device locale, so a locale such as
     * Turkish does not change how "i" maps.
     */
    val signInButton: @Composable RowScope.() -> Unit = {
        val label = formatResource(R.string.tv_sign_in).uppercase(Locale.ROOT)
        Text(
            text = label,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val nextButton: @Composable RowScope.() -> Unit = {
        val label = formatResource(R.string.tv_next).uppercase(Locale.ROOT)
        Text(
            text = label,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Unlike the sign-in and next buttons, this one takes a theme color and normal weight instead
     * of white bold.
     */
    val advancedButton: @Composable RowScope.() -> Unit = {
        val label = formatResource(R.string.advanced).uppercase(Locale.ROOT)
        Text(
            text = label,
            color = ThemeColors.advancedColor(),
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal
        )
    }
}
