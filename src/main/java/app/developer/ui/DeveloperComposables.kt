/*
 * Holds reusable composable lambdas for the developer screen. The item lambda renders
 * WorkStatusView inside a lazy list item. The two row-scoped lambdas draw white text labels
 * resolved from string resources.
 */
package app.developer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.resources.formatResource
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.developer.WorkStatusView

object DeveloperComposables {
    val itemLambda: @Composable LazyItemScope.() -> Unit = {
        WorkStatusView()
    }

    /**
     * The RowScope receiver lets this lambda be passed to any content slot that expects a RowScope
     * block; the label is looked up through formatResource each time it composes.
     */
    val refreshLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = formatResource(R.string.refresh),
            color = Color.White,
        )
    }

    val syncLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = formatResource(R.string.tv_sync),
            color = Color.White,
        )
    }
}
