/*
 * Holds the two-factor screen's button labels as composable lambdas that can be passed as a
 * Button's RowScope content. Each label upper-cases a localized string and draws it in white.
 */
package app.twofactor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.resources.formatResource
import com.calvelia.nfresponder.apis.R

object TwoFactorAuthComposables {

    /**
     * Bold and 15sp, unlike the cancel label, which keeps Text's default size and weight.
     */
    val sendButtonText: @Composable RowScope.() -> Unit = {
        Text(
            formatResource(R.string.tv_send).uppercase(),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = formatResource(R.string.cancel).uppercase(),
            color = Color.White
        )
    }
}
