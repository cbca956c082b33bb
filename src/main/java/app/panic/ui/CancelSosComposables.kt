/*
 * Provides two Compose lambdas for button content in the Cancel SOS flow, each rendering a string
 * resource through formatResource as text.
 */
package app.panic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.resources.formatResource
import com.calvelia.nfresponder.apis.R

/**
 * Composable lambdas used by the Cancel SOS content.
 */
object CancelSosComposables {
    /**
     * Uses default text styling, unlike confirmButton, which fixes 17sp size, normal weight and
     * 22sp line height.
     */
    val okButton: @Composable RowScope.() -> Unit = {
        Text(text = formatResource(R.string.ok))
    }

    // Main confirm button
    val confirmButton: @Composable RowScope.() -> Unit = {
        Text(
            text = formatResource(R.string.confirm),
            fontSize = 17.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 22.sp
        )
    }
}
