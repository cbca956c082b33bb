/*
 * Supplies clear-all button content as a reusable Compose lambda.
 */
package app.notification.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import app.resources.formatResource
import com.calvelia.nfresponder.apis.R
import androidx.compose.ui.graphics.Color

/**
 * Content of the clear-all button.
 */
object ClearAllComposables {
    /**
     * The RowScope receiver matches row-scoped button content; the label is resolved through
     * formatResource and drawn white.
     */
    val clearAllButton: @Composable RowScope.() -> Unit = {
        // Clear all button
        Text(
            formatResource(R.string.tv_clear_all),
            color = Color.White,
        )
    }
}
