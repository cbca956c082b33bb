/*
 * Holds ready-made composable lambdas for the loading and error slots of Coil's
 * SubcomposeAsyncImage. Keeping them in an object creates each lambda once, so every image on
 * every recomposition receives the same instance. Both lambdas ignore their scope and state
 * arguments.
 */
package assetdetails.links.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.calvelia.nfresponder.apis.R
import compose.components.LoadingView

internal object AssetTabSingletons {
    val loadingIndicator: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading) -> Unit =
        { _, _ -> LoadingView() }

    /**
     * Shows a gray box at 20% opacity with a 60 dp gray gallery icon centered in it; the box sets
     * no size of its own.
     */
    val errorPlaceholder: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error) -> Unit = { _, _ ->
        Box(
            modifier = Modifier.background(Color.Gray.copy(alpha = 0.20F)),
            contentAlignment = Alignment.Center
        ) {
            // The null contentDescription marks the icon as decorative, so accessibility services
            // do not announce it.
            Icon(
                painter = painterResource(R.drawable.ic_gallery_filled),
                contentDescription = null,
                modifier = Modifier.size(60.dp),
                tint = Color.Gray
            )
        }
    }
}
