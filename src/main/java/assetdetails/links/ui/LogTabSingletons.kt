/*
 * Supplies only a loading slot for Coil's SubcomposeAsyncImage: a single stored lambda that shows
 * LoadingView and ignores both arguments.
 */
package assetdetails.links.ui

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import compose.components.LoadingView

internal object LogTabSingletons {
    val loadingIndicator: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading) -> Unit =
        { _, _ -> LoadingView() }
}
